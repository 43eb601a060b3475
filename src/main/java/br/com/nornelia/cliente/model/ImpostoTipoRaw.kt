package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/** Linhas devolvidas pelo backend antes da descriptografia. */
data class ImpostoTipoRaw(
    @SerializedName("tipo") val tipo: String,
    @SerializedName("codigo") val codigo: String? = null,
    @SerializedName("itens") val itens: List<ImpostoItem> = emptyList(),
)
