/*
 * Gson response body listing group-key slots; the list is null when absent.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class GruppenschluesselAntwort(
    @SerializedName("group_key_slots") val groupKeySlots: List<GruppenschluesselPlatz>? = null
)
