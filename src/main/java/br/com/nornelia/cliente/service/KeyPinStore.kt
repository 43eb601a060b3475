package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.NorneLiaApp

import java.security.MessageDigest
import java.time.Instant

/**
 * Trust on first use for signers' Ed25519 keys: the first key seen for a user id is pinned, and a
 * later, different key is refused. Pins live in [SecureStorage] ("key_pin_<userId>" holding
 * "<fingerprint> <pinnedAt>", plus the index "key_pin_ids"), so they survive restarts.
 *
 * A fingerprint is SHA-256 of the raw public key, its first 16 bytes as 32 lowercase hex digits.
 * Downloads check pins without calling [initialize] first, so until then the app's own
 * SecureStorage is opened on first use.
 */
object KeyPinStore {

    private const val PREFIX = "key_pin_"
    private const val INDEX = "key_pin_ids"

    private var storage: SecureStorage? = null

    @Synchronized
    fun initialize(storage: SecureStorage) {
        this.storage = storage
    }

    /** Removes every pin. */
    @Synchronized
    fun clear() {
        val store = store()
        pinnedIds(store).forEach { store.removeString(PREFIX + it) }
        store.removeString(INDEX)
    }

    @Synchronized
    fun verifyOrPin(signerUserId: Int, ed25519PubHex: String): PinResult {
        val store = store()
        val served = fingerprint(E2EV3CryptoService.hexToBytes(ed25519PubHex))
        val pin = store.getString(PREFIX + signerUserId)
        if (pin == null) {
            store.setString(PREFIX + signerUserId, "$served ${Instant.now()}")
            store.setString(INDEX, (pinnedIds(store) + signerUserId.toString()).joinToString(","))
            return PinResult.Pinned(served)
        }
        val (pinned, pinnedAt) = pin.split(" ", limit = 2)
        return if (pinned == served) PinResult.Match(served) else PinResult.Mismatch(served, pinned, pinnedAt)
    }

    private fun store(): SecureStorage = storage ?: SecureStorage(NorneLiaApp.instance).also { storage = it }

    private fun pinnedIds(store: SecureStorage): Set<String> =
        store.getString(INDEX)?.split(",")?.filter(String::isNotEmpty)?.toSet().orEmpty()

    internal fun fingerprint(publicKey: ByteArray): String =
        E2EV3CryptoService.bytesToHex(MessageDigest.getInstance("SHA-256").digest(publicKey).copyOf(16))
}
