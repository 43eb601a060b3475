package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/** Tipo de acervo ainda em falta. */
data class AcervoMissing(
    @SerializedName("tipo_id") val tipoId: Int,
    @SerializedName("tipo_nome") val tipoNome: String,
    @SerializedName("categoria_nome") val categoriaNome: String,
    @SerializedName("obrigatorio") val obrigatorio: Boolean
)
