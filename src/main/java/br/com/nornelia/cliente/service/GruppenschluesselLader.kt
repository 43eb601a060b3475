package br.com.nornelia.cliente.service

import android.util.Base64
import android.util.Log

import br.com.nornelia.cliente.R

/**
 * Loads (or re-loads) the asymmetric e2e_v3 group-key envelopes from the server.
 *
 * Each slot contains a wrapped group key for the local X25519 keypair.
 *
 * [versionFuerUpload] and [schluesselFuerUpload] fall back to a single refresh via [lade]
 * if the key is missing from the local cache.
 */
object GruppenschluesselLader {

    private const val TAG = "Gruppenschluessel"

    /**
     * Fetches all group-key slots from the server, unwraps each with the local X25519 private key,
     * and caches the key together with its version.
     *
     * Returns the set of group IDs that were successfully loaded, or null if no X25519 private
     * key is available or the request fails.
     */
    suspend fun lade(apiService: APIService): Set<Int>? {
        // Any failure of the request or the key lookup returns null rather than throwing to the
        // caller.
        try {
            val antwort = apiService.request(
                "get_e2e_v3_keys",
                "GET",
                responseType = GruppenschluesselAntwort::class.java
            )

            // The request runs before this check, so a missing private key still costs one round
            // trip. Null here differs from an empty set, which means the request worked but no
            // slot could be used.
            val priv = E2EV3CryptoService.x25519Private ?: run {
                Log.w(TAG, "No X25519 private key — cannot unwrap group keys")
                return null
            }

            val vorhanden = mutableSetOf<Int>()
            val slots = antwort.groupKeySlots.orEmpty()
            Log.d(TAG, "Unwrapping ${slots.size} group key slot(s)")

            // Each slot is handled on its own. A bad encoding or a failed unwrap is logged and
            // skipped, and the other slots are still cached.
            for (slot in slots) {
                try {
                    val wrapped = WrappedGroupKey(
                        ephemeralPublicKey = E2EV3CryptoService.hexToBytes(slot.ephemeralPub),
                        wrappedKey = Base64.decode(slot.wrappedKey, Base64.NO_WRAP),
                        iv = E2EV3CryptoService.hexToBytes(slot.nonce)
                    )
                    val groupKey = E2EV3CryptoService.unwrapGroupKey(wrapped, priv)
                    // This check comes after the unwrap, so a slot without a version is skipped
                    // even though its key could be unwrapped. Its groupId is not reported.
                    val version = slot.version ?: run {
                        Log.w(TAG, "Slot ohne Version groupId=${slot.groupId} — übersprungen")
                        continue
                    }
                    E2EV3CryptoService.cacheGroupKey(groupKey, slot.groupId, version)
                    E2EV3CryptoService.cacheGroupKeyVersion(version, slot.groupId)
                    vorhanden.add(slot.groupId)
                    Log.d(TAG, "Group key cached groupId=${slot.groupId} v=$version")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to unwrap group key groupId=${slot.groupId}: ${e.message}")
                }
            }
            return vorhanden
        } catch (e: Exception) {
            Log.e(TAG, "loadGroupKeys failed: ${e.message}")
            return null
        }
    }

    /**
     * Die aktuelle Gruppenschlüssel-Version, die für neue Kundenuploads verschlüsselt werden muss.
     * Lädt einmalig nach, wenn der Key noch nicht im lokalen Cache liegt.
     *
     * @throws APIException(e2e_error_key_exchange_pending) wenn auch nach dem Nachladen kein Key
     *   vorliegt — das Büro hat den Tausch noch nicht abgeschlossen.
     */
    @Throws(APIException::class)
    suspend fun versionFuerUpload(apiService: APIService, groupId: Int): Int {
        // At most one reload per call. The result of lade is ignored because only the cache
        // decides whether a key exists. If it is still missing, the exception is thrown and there
        // is no retry.
        E2EV3CryptoService.cachedGroupKeyVersion(groupId)?.let { return it }
        lade(apiService)
        return E2EV3CryptoService.cachedGroupKeyVersion(groupId)
            ?: throw schluesseltauschAusstehend()
    }

    /**
     * Gibt den Gruppenschlüssel für Verschlüsselung zurück.
     * Lädt ggf. einmalig nach, wenn der Key noch nicht im lokalen Cache liegt.
     *
     * @throws APIException(e2e_error_key_exchange_pending) wenn auch nach dem Nachladen kein Key
     *   vorliegt — das Büro hat den Tausch noch nicht abgeschlossen.
     */
    @Throws(APIException::class)
    suspend fun schluesselFuerUpload(apiService: APIService, groupId: Int, version: Int): ByteArray {
        // The lookup needs the exact pair of groupId and version. A cached key with another
        // version does not count.
        E2EV3CryptoService.cachedGroupKey(groupId, version)?.let { return it }
        lade(apiService)
        return E2EV3CryptoService.cachedGroupKey(groupId, version)
            ?: throw schluesseltauschAusstehend()
    }

    private fun schluesseltauschAusstehend() = APIException(
        statusCode = 0,
        message = "A troca de chaves com seu escritório ainda não foi concluída. Tente novamente em alguns instantes.",
        messageRes = R.string.e2e_error_key_exchange_pending
    )
}
