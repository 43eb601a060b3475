/*
 * Gson fills whether a recovery code exists, plus the email, from JSON.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class RecoveryStatusResponse(
    @SerializedName("has_recovery_code") val hasRecoveryCode: Boolean,
    @SerializedName("email") val email: String
)
