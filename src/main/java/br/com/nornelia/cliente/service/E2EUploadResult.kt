/*
 * Upload response that Gson reads from the JSON keys doc_id and status.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class E2EUploadResult(
    @SerializedName("doc_id") val docId: Int,
    @SerializedName("status") val status: String
)
