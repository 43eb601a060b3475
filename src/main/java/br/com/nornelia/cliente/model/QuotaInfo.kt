/*
 * Monthly quota usage from JSON; is_trial is nullable, so a payload without it gives null.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class QuotaInfo(
    @SerializedName("month_used") val monthUsed: Int,
    @SerializedName("month_limit") val monthLimit: Int,
    @SerializedName("percent_used") val percentUsed: Double,
    @SerializedName("is_trial") val isTrial: Boolean? = null
)
