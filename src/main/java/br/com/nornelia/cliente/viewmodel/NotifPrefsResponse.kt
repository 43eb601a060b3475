/*
 * Carries notification preference flags decoded from JSON by Gson; a missing key leaves its field
 * null.
 */
package br.com.nornelia.cliente.viewmodel

import com.google.gson.annotations.SerializedName

data class NotifPrefsResponse(
    @SerializedName("new_document") val newDocument: String? = null,
    @SerializedName("doc_status") val docStatus: String? = null,
    @SerializedName("guia") val guia: String? = null
)
