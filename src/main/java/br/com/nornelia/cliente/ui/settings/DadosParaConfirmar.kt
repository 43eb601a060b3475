package br.com.nornelia.cliente.ui.settings

import com.google.gson.annotations.SerializedName

/** Resposta de GET dados_para_confirmar. */
data class DadosParaConfirmar(
    @SerializedName("needs_confirmation") val needsConfirmation: Boolean? = null,
    @SerializedName("empresas") val empresas: List<EmpresaAConfirmar> = emptyList()
)
