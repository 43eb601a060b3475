/*
 * Bundles an encrypted document: blob, filename and MIME ciphertexts, each with its own IV, plus
 * the wrapped document key, signature, payload hash, AAD and size.
 */
package br.com.nornelia.cliente.service

data class E2EV3EncryptedDocument(
    val encryptedBlob: ByteArray,
    val blobIv: ByteArray,
    val wrappedDocKey: ByteArray,
    val docKeyIv: ByteArray,
    val encFilename: ByteArray,
    val filenameIv: ByteArray,
    val encMime: ByteArray,
    val mimeIv: ByteArray,
    val signature: ByteArray,
    val signaturePayloadHash: ByteArray,
    val aad: String,
    val fileSize: Int
)
