package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/** Antwort des Endpunkts `feldregeln`. */
private data class FeldregelAntwort(
    @SerializedName("feldregeln") val feldregeln: Map<String, Feldregel> = emptyMap()
)

/**
 * Cache der Geschäftsregeln vom Server.
 *
 * - Lazy Cache je Instanz.
 * - Server-Fehler werden als leere Map behandelt (kein Throw).
 */
class FeldregelCache(private val apiService: APIService) {
    private var cache: Map<String, Feldregel>? = null

    /** Alle Feldregeln (lazy-geladen und gecacht). */
    suspend fun alle(): Map<String, Feldregel> {
        // A stored result is returned without a request. Only a successful response ever fills the
        // cache.
        cache?.let { return it }
        return try {
            val antwort = apiService.request(
                "feldregeln",
                "GET",
                responseType = FeldregelAntwort::class.java
            )
            antwort.feldregeln.also { cache = it }
        } catch (_: Exception) {
            // Failures yield an empty map but leave the cache null, so the next call asks the
            // server again.
            emptyMap()
        }
    }

    /** Regel für eine bestimmte document_art. */
    suspend fun regel(art: String): Feldregel? = alle()[art]

    /** Cache zurücksetzen. */
    fun invalidate() {
        // The next call to alle() fetches the rules again.
        cache = null
    }
}
