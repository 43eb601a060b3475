package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/**
 * Response of the password change. All fields are optional.
 */
data class ChangePasswordResponse(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null,
)
