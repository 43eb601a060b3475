/*
 * One notification as Gson reads it from JSON; the created_at key fills createdAt, which stays a
 * raw string.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class Notificacao(
    @SerializedName("id") val id: Int,
    @SerializedName("tipo") val tipo: String,
    @SerializedName("titulo") val titulo: String,
    @SerializedName("mensagem") val mensagem: String,
    @SerializedName("lida") val lida: Boolean,
    @SerializedName("created_at") val createdAt: String
)
