/*
 * Starts the application under Robolectric and checks that its NotificationManager reports exactly
 * the documents and general channels: the set of channel ids must equal those two constants, no
 * more and no fewer.
 */
package br.com.nornelia.cliente

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NorneLiaAppTest {

    @Test
    fun startCreatesBothChannels() {
        val app = ApplicationProvider.getApplicationContext<NorneLiaApp>()
        val manager = app.getSystemService(NotificationManager::class.java)
        assertEquals(
            setOf(NorneLiaApp.CHANNEL_DOCUMENTS, NorneLiaApp.CHANNEL_GENERAL),
            manager.notificationChannels.map { it.id }.toSet(),
        )
    }
}
