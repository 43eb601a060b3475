/*
 * Gson maps the JSON keys usuario_id and email here; missing keys stay null.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class ClienteRegisterResponse(
    @SerializedName("usuario_id") val usuarioId: Int? = null,
    @SerializedName("email") val email: String? = null
)
