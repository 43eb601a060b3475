/*
 * Tests the E2EV3CryptoService object directly: key derivation and login proofs, Argon2 floors,
 * sealing of private keys and recovery material, group-key unwrapping, document sealing and the
 * field and key caches. The service keeps its keys in static state, so setUp installs the
 * keystore, opens new storage and zeroizes all keys before each test. Fixed-input tests compare
 * against hex values computed outside the code; the rest check that each seal opens only with its
 * own key.
 */
package br.com.nornelia.cliente.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2EV3CryptoServiceTest {

    private val crypto = E2EV3CryptoService
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A fixed salt of the bytes 0 to 15 keeps the derived values reproducible.
     */
    private val salt = ByteArray(16) { it.toByte() }
    /**
     * The constructor accepts parameters below the floors that fromChallenge enforces (t=1 against
     * 3), which keeps the derivations fast.
     */
    private val fast = Argon2Params(1, 1024, 1)
    private lateinit var storage: SecureStorage

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        storage = SecureStorage(context)
        crypto.zeroizeAllKeys(storage)
    }

    private fun hex(bytes: ByteArray) = crypto.bytesToHex(bytes)

    private fun b64(bytes: ByteArray) = crypto.bytesToBase64(bytes)

    /**
     * Puts a fresh identity into the service and storage and returns the pairs so tests can
     * compare against them.
     */
    private fun holdNewIdentity(): E2EKeyPairs = crypto.generateKeyPairs().also {
        crypto.setKeys(it.x25519Private, it.x25519Public, it.ed25519Private, it.ed25519Public, storage)
    }

    @Test
    fun passwordPathMatchesTheSpecAndRefusesAWrongPassword() {
        // Expected values computed independently (Python cryptography) from the KDoc.
        val nonce = crypto.hexToBytes("00112233445566778899aabbccddeeff")
        val keys = crypto.deriveKeys("correct horse", salt, fast)
        val proof = crypto.computeLoginProof(crypto.computeAuthVerifier(keys.authKey), nonce)
        assertEquals("c55c812cb6cf5d96f772a95aebdd4d29ca83d748e62208bfa598e119175b5f07", hex(keys.cryptoKey))
        assertEquals("8ed81176bf79c492a6b77a35a34da9adf265e618e653341451732fb346b064f5", hex(proof))

        val wrong = crypto.deriveKeys("correct horsE", salt, fast)
        // A single changed letter in the password must give a different proof for the same nonce.
        assertNotEquals(hex(proof), hex(crypto.computeLoginProof(crypto.computeAuthVerifier(wrong.authKey), nonce)))
    }

    @Test
    fun challengeParametersUnderTheFloorsAreRefused() {
        // Values exactly at the floors pass; each row below lowers one value by one step (t 3→2, m
        // 65536→32768, p 4→3, salt 16→15).
        assertEquals(Argon2Params(3, 65536, 4), Argon2Params.fromChallenge(3, 65536, 4, 16))
        val underAFloor = listOf(
            intArrayOf(2, 65536, 4, 16), intArrayOf(3, 32768, 4, 16),
            intArrayOf(3, 65536, 3, 16), intArrayOf(3, 65536, 4, 15),
        )
        // The IntArray's component functions give the four values in order.
        underAFloor.forEach { (t, m, p, s) ->
            assertThrows(IllegalArgumentException::class.java) { Argon2Params.fromChallenge(t, m, p, s) }
        }
    }

    @Test
    fun privateKeysAndRecoveryBlobOpenOnlyWithTheirKeys() {
        val pairs = holdNewIdentity()
        // Two random salts joined together serve as a random crypto key.
        val cryptoKey = crypto.generateSalt() + crypto.generateSalt()
        val sealed = crypto.encryptPrivateKeys(pairs.x25519Private, pairs.ed25519Private, cryptoKey)
        val (x, ed) = crypto.decryptPrivateKeys(sealed.x25519Enc, sealed.ed25519Enc, sealed.nonce, cryptoKey)
        assertArrayEquals(pairs.x25519Private, x)
        assertArrayEquals(pairs.ed25519Private, ed)
        // Opening with any other key must throw.
        assertThrows(Exception::class.java) {
            crypto.decryptPrivateKeys(sealed.x25519Enc, sealed.ed25519Enc, sealed.nonce, ByteArray(32))
        }
        // Equal keys seal differently: no key and nonce pair seals two plaintexts.
        val same = crypto.encryptPrivateKeys(pairs.x25519Private, pairs.x25519Private, cryptoKey)
        assertNotEquals(hex(same.x25519Enc), hex(same.ed25519Enc))

        val code = crypto.generateRecoveryCode()
        assertTrue(code.matches(Regex("[A-Z0-9]{24}")))
        // The hyphenated code gives the same verifier as the raw code lowercased, so hyphens and
        // case are ignored.
        val (verifier, blob, nonce) = crypto.buildRecoveryMaterial(code.chunked(4).joinToString("-"), salt)
        assertArrayEquals(crypto.computeRecoveryVerifier(code.lowercase(), salt), verifier)
        // The raw code, with no hyphens, derives the key that opens the blob, which holds both
        // private keys.
        val (rx, red) = crypto.decryptRecoveryBlob(blob, nonce, crypto.deriveRecoveryCryptoKey(code, salt))
        assertArrayEquals(pairs.x25519Private, rx)
        assertArrayEquals(pairs.ed25519Private, red)
        // A second random code derives a different key, and opening with it throws.
        assertThrows(Exception::class.java) {
            crypto.decryptRecoveryBlob(blob, nonce, crypto.deriveRecoveryCryptoKey(crypto.generateRecoveryCode(), salt))
        }
        // Independent value: HKDF info strings and the normalisation of the typed code.
        assertEquals(
            "7cd3f962f5fe1cd7821bbd49571c2f83e5395fc6c693afdf9c0215c9f42de3e0",
            hex(crypto.computeRecoveryVerifier("abcd-efgh-ijkl-mnop-qrst-uvwx", salt)),
        )
    }

    @Test
    fun groupKeyUnwrapsOnlyForItsRecipient() {
        // Independent value: ephemeral key 0x02.., recipient key 0x01.., iv 0x03.., group key 0x04..
        val office = WrappedGroupKey(
            crypto.hexToBytes("ce8d3ad1ccb633ec7b70c17814a5c76ecd029685050d344745ba05870e587d59"),
            crypto.hexToBytes("adf9a13989e8f62ef91fe2308ad7b78f22b31ca85d97a50795c0323fff085e117431ed7e22fd84c0b67d0182df06bb9e"),
            ByteArray(12) { 3 },
        )
        // The recipient's private key recovers the expected group key.
        assertArrayEquals(ByteArray(32) { 4 }, crypto.unwrapGroupKey(office, ByteArray(32) { 1 }))
        // Any other private key fails the unwrap by throwing, not by returning a wrong key.
        assertThrows(Exception::class.java) { crypto.unwrapGroupKey(office, crypto.generateKeyPairs().x25519Private) }
    }

    @Test
    fun documentOpensOnlyUnalteredAndFromItsSigner() {
        val groupKey = ByteArray(32) { 7 }
        // With no identity held (setUp zeroized it), sealing a document throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            crypto.encryptDocument("x".toByteArray(), "a.pdf", "application/pdf", "1", 7, 3, groupKey)
        }
        val signer = holdNewIdentity()
        val data = "Olá, contador".toByteArray()
        val sealed = crypto.encryptDocument(data, "nota fiscal.pdf", "application/pdf", "42", 7, 3, groupKey)
        // The AAD joins a prefix with the fourth, fifth and sixth arguments, separated by "|".
        assertEquals("nornelia-v3|42|7|3", sealed.aad)
        // fileSize is the plaintext's length, not the ciphertext's.
        assertEquals(data.size, sealed.fileSize)

        val opened = crypto.decryptDocument(sealed, groupKey, signer.ed25519Public)
        assertEquals(true, opened.signatureValid)
        assertArrayEquals(data, opened.plaintext)
        assertEquals("nota fiscal.pdf", opened.filename)
        assertEquals("application/pdf", opened.mimeType)
        // The list view reads the file name with the group key alone.
        crypto.cacheGroupKey(groupKey, 7, 3)
        // Takes the ciphertext as Base64 and the IV as hex and looks up group 7's cached key.
        assertEquals("nota fiscal.pdf", crypto.decryptField(b64(sealed.encFilename), hex(sealed.filenameIv), 7))

        // copy() with one byte of a copied blob changed, so the original stays intact.
        val altered = sealed.copy(encryptedBlob = sealed.encryptedBlob.copyOf().also { it[0] = (it[0] + 1).toByte() })
        val refused = crypto.decryptDocument(altered, groupKey, signer.ed25519Public)
        assertEquals(false, refused.signatureValid)
        // A tampered document is reported through signatureValid=false and an empty plaintext, not
        // through an exception.
        assertEquals(0, refused.plaintext.size)
        val stranger = crypto.generateKeyPairs().ed25519Public
        // A signer key that differs from the real one also fails the check.
        assertEquals(false, crypto.decryptDocument(sealed, groupKey, stranger).signatureValid)
    }

    @Test
    fun fieldsDecryptWithTheCachedKeysOfTheirGroup() {
        val old = ByteArray(32) { 1 }
        val new = ByteArray(32) { 2 }
        crypto.cacheGroupKey(old, 7, 1)
        crypto.cacheGroupKey(new, 7, 2)
        // Both versions are cached under group 7, so fields sealed with either key open, and none
        // open for group 8.
        for (key in listOf(old, new)) {
            val (ct, iv) = crypto.encrypt("1234.5".toByteArray(), key, null)
            assertEquals("1234.5", crypto.decryptField(b64(ct), hex(iv), 7))
            assertNull(crypto.decryptField(b64(ct), hex(iv), 8))
        }
        val (ct, iv) = crypto.encrypt("x".toByteArray(), ByteArray(32) { 3 }, null)
        assertNull(crypto.decryptField(b64(ct), hex(iv), 7))
        // Unknown keys and malformed Base64 or hex give null instead of throwing.
        assertNull(crypto.decryptField("not base64!", "zz", 7))
    }

    @Test
    fun uploadVersionIsTheHighestCached() {
        // Cached in the order 3, 1, 2, yet 3 is returned, so the highest wins and not the last.
        listOf(3, 1, 2).forEach { crypto.cacheGroupKeyVersion(it, 7) }
        assertEquals(3, crypto.cachedGroupKeyVersion(7))
        assertNull(crypto.cachedGroupKeyVersion(8))
    }

    @Test
    fun identityKeysSurviveARestartUntilZeroized() {
        val pairs = holdNewIdentity()
        val x = pairs.x25519Private.copyOf()
        pairs.zeroize() // callers wipe their copies after setKeys
        assertArrayEquals(x, crypto.x25519Private)
        // initialize reloads the keys from storage, as after a restart.
        crypto.initialize(SecureStorage(context))
        assertArrayEquals(x, crypto.x25519Private)

        val held = crypto.x25519Private!!
        crypto.cacheGroupKey(ByteArray(32), 7, 1)
        crypto.cacheGroupKeyVersion(1, 7)
        crypto.zeroizeAllKeys(storage)
        // The array obtained earlier from the service is wiped in place, so callers must not rely
        // on it afterwards.
        assertTrue(held.all { it == 0.toByte() })
        assertFalse(crypto.hasKeys())
        assertNull(crypto.cachedGroupKey(7, 1))
        assertNull(crypto.cachedGroupKeyVersion(7))
        crypto.initialize(SecureStorage(context))
        // Storage was cleared too, so a reload finds no keys.
        assertFalse(crypto.hasKeys())
    }
}
