/*
 * Describes one server download reply for an end-to-end encrypted archive document: the encrypted
 * blob, a wrapped document key, a separately encrypted filename and MIME type, and upload
 * signature data, all read by Gson through the snake_case names given in @SerializedName.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/**
 * Each encrypted field is paired with its own IV field, and signerEd25519PublicKey is the only
 * nullable property, so a reply may omit the signer's key.
 */
data class AcervoE2EDownloadResponse(
    @SerializedName("acervo_doc_id") val acervoDocId: Int,
    @SerializedName("group_id") val groupId: Int,
    @SerializedName("group_key_version") val groupKeyVersion: Int,
    @SerializedName("encrypted_blob") val encryptedBlob: String,
    @SerializedName("blob_iv") val blobIv: String,
    @SerializedName("blob_aad") val blobAad: String,
    @SerializedName("wrapped_doc_key") val wrappedDocKey: String,
    @SerializedName("doc_key_iv") val docKeyIv: String,
    @SerializedName("encrypted_filename") val encryptedFilename: String,
    @SerializedName("filename_iv") val filenameIv: String,
    @SerializedName("encrypted_mime_type") val encryptedMimeType: String,
    @SerializedName("mime_iv") val mimeIv: String,
    @SerializedName("file_size") val fileSize: Int,
    @SerializedName("upload_signature") val uploadSignature: String,
    @SerializedName("signature_payload_hash") val signaturePayloadHash: String,
    @SerializedName("signer_user_id") val signerUserId: Int,
    @SerializedName("signer_ed25519_public_key") val signerEd25519PublicKey: String?,
)
