/*
 * Gson-mapped completeness summary with required and present counts, a percentage, and lists of
 * missing, soon-expiring and expired items.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/**
 * The percentage is read from the payload as is; nothing here recomputes it from the two counts.
 */
data class AcervoCompleteness(
    @SerializedName("total_required") val totalRequired: Int,
    @SerializedName("total_present") val totalPresent: Int,
    @SerializedName("percentage") val percentage: Int,
    @SerializedName("missing") val missing: List<AcervoMissing>,
    @SerializedName("expiring_soon") val expiringSoon: List<AcervoExpiring>,
    @SerializedName("expired") val expired: List<AcervoExpiring>
)
