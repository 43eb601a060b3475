package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/** The invite behind a token: the office, the client company and the invited person. */
data class InviteValidateResponse(
    @SerializedName("escritorio_nome") val escritorioNome: String? = null,
    @SerializedName("cliente_nome") val clienteNome: String? = null,
    @SerializedName("nome") val nome: String? = null,
    @SerializedName("email") val email: String? = null,
)
