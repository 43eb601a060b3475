package br.com.nornelia.cliente.service

import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.model.AuthSession
import br.com.nornelia.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun sessionOutlivesTheInstanceUntilCleared() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val session = AuthSession(
            7, "Ana", "ana@cliente.example", "k", "jwt", "refresh",
            3, "Padaria Sol", "12.345.678/0001-90", 1, "Escritório Norte", "basico"
        )
        SecureStorage(context).setSession(session)

        val again = SecureStorage(context)
        assertEquals(session, again.getSession())

        again.clearSession()
        assertNull(SecureStorage(context).getSession())
    }
}
