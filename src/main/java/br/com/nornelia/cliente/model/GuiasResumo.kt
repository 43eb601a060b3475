/*
 * Summary mapped by Gson from the count_aberto and periodo keys; both fields are nullable.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class GuiasResumo(
    @SerializedName("count_aberto") val countAberto: Int? = null,
    @SerializedName("periodo") val periodo: String? = null,
)
