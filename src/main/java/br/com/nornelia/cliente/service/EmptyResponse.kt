/*
 * Gson response body whose optional message stays null when absent.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class EmptyResponse(
    @SerializedName("message") val message: String? = null
)
