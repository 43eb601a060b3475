/*
 * Gson-mapped error body with a numeric code and message, plus nullable fallback and retry_after
 * fields.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class APIError(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("fallback") val fallback: String? = null,
    @SerializedName("retry_after") val retryAfter: Int? = null
)
