/*
 * One wrapped group key per slot, with the key material sent as hex or base64 strings that are
 * decoded before unwrapping.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

/**
 * A null version makes the loader skip the slot after unwrapping, so that slot's key is never
 * cached.
 */
data class GruppenschluesselPlatz(
    @SerializedName("key_version_id") val keyVersionId: Int,
    @SerializedName("group_id")       val groupId: Int,
    @SerializedName("version")        val version: Int?,
    @SerializedName("ephemeral_pub")  val ephemeralPub: String,  // hex
    @SerializedName("wrapped_key")    val wrappedKey: String,    // base64
    @SerializedName("nonce")          val nonce: String          // hex
)
