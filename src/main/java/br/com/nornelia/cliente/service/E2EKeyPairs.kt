package br.com.nornelia.cliente.service

/**
 * A fresh identity: raw 32-byte X25519 and Ed25519 keys from [E2EV3CryptoService.generateKeyPairs].
 * Generated equals and hashCode compare the arrays by reference, not by content.
 */
data class E2EKeyPairs(
    val x25519Private: ByteArray,
    val x25519Public: ByteArray,
    val ed25519Private: ByteArray,
    val ed25519Public: ByteArray,
) {
    /** Overwrites all four keys with zeros, in place. */
    fun zeroize() {
        x25519Private.fill(0)
        x25519Public.fill(0)
        ed25519Private.fill(0)
        ed25519Public.fill(0)
    }
}
