package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.model.DocTipo
import br.com.nornelia.cliente.model.DocTiposResponse

/**
 * In-memory cache of document types, fetched from the server on first use.
 * [invalidate] clears it so the next call fetches again.
 */
class DocTipoCache(private val apiService: APIService) {

    private var cache: List<DocTipo>? = null

    suspend fun getAll(): List<DocTipo> {
        cache?.let { return it }
        val response = apiService.request(
            action = "doc_tipos_list",
            method = "GET",
            responseType = DocTiposResponse::class.java
        )
        // Reached only when the request returns; if it throws, nothing is cached and the next call
        // fetches again.
        cache = response.tipos
        return response.tipos
    }

    /**
     * Null when no type has this codigo.
     */
    suspend fun findByCodigo(codigo: String): DocTipo? =
        getAll().firstOrNull { it.codigo == codigo }

    fun invalidate() {
        cache = null
    }
}
