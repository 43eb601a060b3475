package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/** The server's answer to a confirmed account deletion. */
data class AccountDeletionResult(
    @SerializedName("success") val success: Boolean? = null,
)
