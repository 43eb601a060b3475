/*
 * Gson maps the JSON field open_pendencias to a nullable count.
 */
package br.com.nornelia.cliente.viewmodel

import com.google.gson.annotations.SerializedName

internal data class BadgeZaehler(
    @SerializedName("open_pendencias") val openPendencias: Int? = null
)
