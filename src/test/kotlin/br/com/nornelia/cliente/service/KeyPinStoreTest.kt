/*
 * Tests the first-use pinning of signer keys in KeyPinStore. verifyOrPin pins the first hex key it
 * sees for an id and reports later calls as Match or Mismatch. Matching ignores hex case, each id
 * is pinned on its own, and pins persist in SecureStorage across initialize until clear() removes
 * them. setUp re-initializes and clears the store, because it is a shared object.
 */
package br.com.nornelia.cliente.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.stubs.keystore.AndroidKeyStoreStandIn
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyPinStoreTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val keyA = "00".repeat(32)
    private val keyB = "11".repeat(32)

    // SHA-256 of 32 zero bytes, first 16 bytes.
    private val fingerprintA = "66687aadf862bd776c8fc18b8e9f8e20"

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        KeyPinStore.initialize(SecureStorage(context))
        KeyPinStore.clear()
    }

    @Test
    fun firstKeyIsPinnedPerSignerAndAChangedKeyRefused() {
        assertEquals(PinResult.Pinned(fingerprintA), KeyPinStore.verifyOrPin(5, keyA))
        // The same key in uppercase hex still matches.
        assertEquals(PinResult.Match(fingerprintA), KeyPinStore.verifyOrPin(5, keyA.uppercase()))

        val mismatch = KeyPinStore.verifyOrPin(5, keyB) as PinResult.Mismatch
        assertEquals(fingerprintA, mismatch.pinnedFingerprint)
        // 32 hex characters, the same 16-byte length as fingerprintA.
        assertEquals(32, mismatch.servedFingerprint.length)
        // pinnedAt parses as an ISO-8601 instant no later than now.
        assertTrue(Instant.parse(mismatch.pinnedAt) <= Instant.now())

        // Id 6 has no pin yet, so keyB is pinned for it even though id 5 refuses keyB.
        assertTrue(KeyPinStore.verifyOrPin(6, keyB) is PinResult.Pinned)
    }

    @Test
    fun pinsSurviveARestartUntilCleared() {
        KeyPinStore.verifyOrPin(5, keyA)
        KeyPinStore.verifyOrPin(6, keyA)
        // A new initialize reads the pins back from storage, as after a restart.
        KeyPinStore.initialize(SecureStorage(context))
        assertTrue(KeyPinStore.verifyOrPin(5, keyB) is PinResult.Mismatch)

        KeyPinStore.clear()
        KeyPinStore.initialize(SecureStorage(context))
        // After clear(), every id pins afresh.
        assertTrue(KeyPinStore.verifyOrPin(5, keyB) is PinResult.Pinned)
        assertTrue(KeyPinStore.verifyOrPin(6, keyB) is PinResult.Pinned)
    }
}
