/*
 * Models the JSON reply to E2E registration, read by Gson.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/**
 * Only userId is required, while the token fields and expiresIn default to null.
 */
data class E2ERegisterResponse(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null
)
