/*
 * Holds encrypted X25519 and Ed25519 private keys sharing one nonce.
 */
package br.com.nornelia.cliente.service

data class EncryptedPrivateKeys(
    val x25519Enc: ByteArray,
    val ed25519Enc: ByteArray,
    val nonce: ByteArray
)
