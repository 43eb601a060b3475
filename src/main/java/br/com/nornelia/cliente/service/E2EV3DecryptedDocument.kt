/*
 * Holds a decrypted document's bytes, filename and MIME type; signatureValid is nullable.
 */
package br.com.nornelia.cliente.service

data class E2EV3DecryptedDocument(
    val plaintext: ByteArray,
    val filename: String,
    val mimeType: String,
    val signatureValid: Boolean?
)
