/*
 * Models a paged document list read from JSON by Gson through SerializedName keys.
 */
package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.model.Documento

import com.google.gson.annotations.SerializedName

/**
 * All properties are nullable with null defaults, so any absent key stays null.
 */
data class DocumentosResponse(
    @SerializedName("documentos")
    val documentos: List<Documento>? = null,
    @SerializedName("total")
    val total: Int? = null,
    @SerializedName("page")
    val page: Int? = null,
    @SerializedName("limit")
    val limit: Int? = null,
    @SerializedName("total_pages")
    val totalPages: Int? = null
)
