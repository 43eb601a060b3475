package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/** The signed-in user's profile and the companies they work for. */
data class UserProfile(
    @SerializedName("nome") val nome: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("telefone") val telefone: String? = null,
    @SerializedName("cpf") val cpf: String? = null,
    @SerializedName("endereco") val endereco: String? = null,
    @SerializedName("cidade") val cidade: String? = null,
    @SerializedName("estado") val estado: String? = null,
    @SerializedName("cep") val cep: String? = null,
    @SerializedName("empresa_id") val empresaId: Int? = null,
    @SerializedName("empresas") val empresas: List<Empresa>? = null,
)
