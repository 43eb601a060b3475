/*
 * Holds per-category counts for a deletion, mapped by Gson from snake_case JSON keys. Each count
 * defaults to 0 when the constructor omits it.
 */
package br.com.nornelia.cliente.service

import com.google.gson.annotations.SerializedName

data class DeletionScope(
    @SerializedName("refresh_tokens")     val refreshTokens: Int = 0,
    @SerializedName("push_tokens")        val pushTokens: Int = 0,
    @SerializedName("group_key_slots")    val groupKeySlots: Int = 0,
    @SerializedName("org_key_slots")      val orgKeySlots: Int = 0,
    @SerializedName("empresa_links")      val empresaLinks: Int = 0,
    @SerializedName("documents_kept")     val documentsKept: Int = 0,
)
