/*
 * Holds the session data returned by a sign-in, deserialized with Gson: user identity,
 * credentials, the linked client and office, and the plan.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/**
 * Each annotation maps a snake_case JSON key to a camelCase property, so renaming a property does
 * not change the wire format. All fields are non-null types.
 */
data class AuthSession(
    @SerializedName("user_id")      val userId: Int,
    @SerializedName("nome")         val nome: String,
    @SerializedName("email")        val email: String,
    @SerializedName("api_key")      val apiKey: String,
    @SerializedName("jwt")          val jwt: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("cliente_id")   val clienteId: Int,
    @SerializedName("cliente_nome") val clienteNome: String,
    @SerializedName("cliente_cnpj") val clienteCnpj: String,
    @SerializedName("escritorio_id") val escritorioId: Int,
    @SerializedName("escritorio_nome") val escritorioNome: String,
    @SerializedName("plano")        val plano: String
)
