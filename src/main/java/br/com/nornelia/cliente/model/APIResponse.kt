/*
 * Generic Gson envelope: a success flag, an optional payload of type T, and an optional message.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class APIResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: T? = null,
    @SerializedName("message") val message: String? = null
)
