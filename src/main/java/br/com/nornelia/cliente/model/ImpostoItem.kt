package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/** Item individual de imposto em um mês, com valores criptografados. */
data class ImpostoItem(
    @SerializedName("mes") val mes: Int,
    @SerializedName("group_id") val groupId: Int? = null,
    @SerializedName("encrypted_valor") val encryptedValor: String? = null,
    @SerializedName("valor_iv") val valorIv: String? = null,
    @SerializedName("encrypted_ai_valor") val encryptedAiValor: String? = null,
    @SerializedName("ai_valor_iv") val aiValorIv: String? = null,
    @SerializedName("ai_confianca") val aiConfianca: Double? = null,
)
