/*
 * Holds a Gson-deserialized recovery challenge: a nonce, a salt, Argon2 time, memory and
 * parallelism settings, and an encrypted recovery blob with its own nonce.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class RecoverChallengeResponse(
    @SerializedName("nonce") val nonce: String,
    @SerializedName("salt") val salt: String,
    @SerializedName("argon2_time") val argon2Time: Int,
    @SerializedName("argon2_mem") val argon2Mem: Int,
    @SerializedName("argon2_par") val argon2Par: Int,
    @SerializedName("recovery_blob") val recoveryBlob: String,
    @SerializedName("recovery_nonce") val recoveryNonce: String
)
