/*
 * A page of notifications from JSON; total, page and pages are nullable, so they are null when the
 * payload lacks them.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class NotificacoesResponse(
    @SerializedName("notificacoes") val notificacoes: List<Notificacao>,
    @SerializedName("total") val total: Int? = null,
    @SerializedName("page") val page: Int? = null,
    @SerializedName("pages") val pages: Int? = null
)
