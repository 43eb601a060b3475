/*
 * Holds one company record that Gson fills from snake_case JSON keys. Only empresaId is required;
 * every other field defaults to null when its key is missing. The one derived property picks a
 * display name from those nullable fields.
 */
package br.com.nornelia.cliente.ui.settings

import com.google.gson.annotations.SerializedName

// —— Empresas a confirmar ——

data class EmpresaAConfirmar(
    @SerializedName("empresa_id") val empresaId: Int,
    @SerializedName("role") val role: String? = null,
    @SerializedName("dados_confirmados") val dadosConfirmados: Int? = null,
    @SerializedName("razao_social") val razaoSocial: String? = null,
    @SerializedName("nome_fantasia") val nomeFantasia: String? = null,
    @SerializedName("cnpj") val cnpj: String? = null,
    @SerializedName("endereco") val endereco: String? = null,
    @SerializedName("cidade") val cidade: String? = null,
    @SerializedName("estado") val estado: String? = null,
    @SerializedName("cep") val cep: String? = null,
    @SerializedName("regime_tributario") val regimeTributario: String? = null
) {
    /**
     * The nomeFantasia value is used only when it is non-blank, otherwise razaoSocial, otherwise
     * an empty string. For example, nomeFantasia "  " with razaoSocial "X Ltda" gives "X Ltda",
     * and razaoSocial is returned even if it is blank.
     */
    val anzeigename: String get() = (nomeFantasia?.takeIf { it.isNotBlank() } ?: razaoSocial ?: "")
}
