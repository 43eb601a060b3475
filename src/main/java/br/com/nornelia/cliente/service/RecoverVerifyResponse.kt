/*
 * Gson fills these fields from the reply's user_id and token_scope keys.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class RecoverVerifyResponse(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("token_scope") val tokenScope: String
)
