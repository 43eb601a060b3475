/*
 * Models the JSON reply to an E2E reservation, read by Gson.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/**
 * reservationExpiresAt stays a String, and no date parsing happens here.
 */
data class E2EReserveResponse(
    @SerializedName("doc_id") val docId: Int,
    @SerializedName("group_id") val groupId: Int,
    @SerializedName("group_key_version") val groupKeyVersion: Int,
    @SerializedName("reservation_expires_at") val reservationExpiresAt: String
)
