/*
 * Gson-mapped reply that pairs a list of Guia entries with their GuiasResumo; either field may be
 * null.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class GuiasResponse(
    @SerializedName("guias") val guias: List<Guia>? = null,
    @SerializedName("resumo") val resumo: GuiasResumo? = null,
)
