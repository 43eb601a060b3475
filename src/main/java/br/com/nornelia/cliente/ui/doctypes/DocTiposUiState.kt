/*
 * Immutable screen state: document types grouped by category, two loading flags and an optional
 * error text.
 */
package br.com.nornelia.cliente.ui.doctypes

import br.com.nornelia.cliente.model.DocTipo

data class DocTiposUiState(
    val groupedTipos: Map<String, List<DocTipo>> = emptyMap(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null
)
