package br.com.nornelia.cliente.service

/**
 * Ergebnis der Pin-Prüfung des Server-Fingerprints.
 */
sealed class PinResult {
    /** Ausgelieferter Fingerprint passt zum bereits gepinnten. */
    data class Match(val fingerprint: String) : PinResult()

    /** Ausgelieferter Fingerprint weicht vom gepinnten ab. */
    data class Mismatch(
        val servedFingerprint: String,
        val pinnedFingerprint: String,
        val pinnedAt: String,
    ) : PinResult()

    /** Noch kein Pin vorhanden; der Fingerprint wurde gepinnt. */
    data class Pinned(val fingerprint: String) : PinResult()
}
