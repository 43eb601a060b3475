package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/** Lista de documentos com o valor total e a contagem. */
data class MeusDocumentosResponse(
    @SerializedName("documentos") val documentos: List<Documento>,
    @SerializedName("total_valor") val totalValor: Double? = null,
    @SerializedName("total_count") val totalCount: Int,
)
