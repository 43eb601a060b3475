package br.com.nornelia.cliente

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NorneLiaAppTest {

    @Test
    fun startCreatesBothChannelsWithTheirTexts() {
        val app = ApplicationProvider.getApplicationContext<NorneLiaApp>()
        assertSame(app, NorneLiaApp.instance)
        val manager = app.getSystemService(NotificationManager::class.java)

        val documents = manager.getNotificationChannel(NorneLiaApp.CHANNEL_DOCUMENTS)
        assertEquals(app.getString(R.string.notif_documents), documents.name)
        assertEquals(app.getString(R.string.notif_channel_documents_desc), documents.description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, documents.importance)

        val general = manager.getNotificationChannel(NorneLiaApp.CHANNEL_GENERAL)
        assertEquals(app.getString(R.string.notif_channel_general), general.name)
        assertEquals(app.getString(R.string.notif_channel_general_desc), general.description)
        assertEquals(NotificationManager.IMPORTANCE_LOW, general.importance)
    }
}
