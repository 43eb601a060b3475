package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/** A plain acknowledgement, `{"success": true}`. */
data class JsonSuccessResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("message") val message: String? = null,
)
