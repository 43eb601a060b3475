/*
 * Holds a company record read from JSON through Gson's SerializedName mapping. Only id and
 * razao_social are required; every other field defaults to null when absent.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/** Empresa/CNPJ do usuário + dados de cadastro/confirmação. */
data class Empresa(
    @SerializedName("id") val empresaId: Int,
    @SerializedName("razao_social") val razaoSocial: String,
    @SerializedName("nome_fantasia") val nomeFantasia: String? = null,
    @SerializedName("cnpj") val cnpj: String? = null,
    @SerializedName("regime_tributario") val regimeTributario: String? = null,
    @SerializedName("escritorio_nome") val escritorioNome: String? = null,
    @SerializedName("endereco") val endereco: String? = null,
    @SerializedName("cidade") val cidade: String? = null,
    @SerializedName("estado") val estado: String? = null,
    @SerializedName("cep") val cep: String? = null,
    @SerializedName("dados_confirmados") val dadosConfirmados: Int? = null,
) {
    /**
     * Recomputed on each read: uses nomeFantasia when it is non-null and falls back to
     * razaoSocial, so an empty nomeFantasia is still chosen.
     */
    val displayName: String get() = nomeFantasia ?: razaoSocial
}
