/*
 * Server reply that reserves an archive document ID together with its group and group key version.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class AcervoE2EReserveResponse(
    @SerializedName("acervo_doc_id") val acervoDocId: Int,
    @SerializedName("group_id") val groupId: Int,
    @SerializedName("group_key_version") val groupKeyVersion: Int,
)
