/*
 * Holds an ephemeral public key, a wrapped key and its IV as raw bytes.
 */
package br.com.nornelia.cliente.service

data class WrappedGroupKey(
    val ephemeralPublicKey: ByteArray,
    val wrappedKey: ByteArray,
    val iv: ByteArray,
)
