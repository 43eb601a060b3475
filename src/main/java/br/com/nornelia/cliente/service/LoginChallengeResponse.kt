package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/** The login challenge: the account's salt and Argon2 parameters and a fresh single-use nonce (hex). */
data class LoginChallengeResponse(
    @SerializedName("salt") val salt: String,
    @SerializedName("nonce") val nonce: String,
    @SerializedName("argon2_time") val argon2Time: Int,
    @SerializedName("argon2_mem") val argon2Mem: Int,
    @SerializedName("argon2_par") val argon2Par: Int,
)
