package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

// Acervo-Datenmodelle
data class AcervoCategoria(
    @SerializedName("id") val id: Int,
    @SerializedName("codigo") val codigo: String,
    @SerializedName("nome") val nome: String,
    @SerializedName("descricao") val descricao: String? = null,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("ordem") val ordem: Int
)
