/*
 * Server reply to an upload: the archive document ID plus a status that may be null.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class AcervoE2EUploadResult(
    @SerializedName("acervo_doc_id") val acervoDocId: Int,
    @SerializedName("status") val status: String? = null,
)
