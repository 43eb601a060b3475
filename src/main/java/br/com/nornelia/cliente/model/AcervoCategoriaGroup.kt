/*
 * Groups documents under one category code, name and icon, with no serialization names.
 */
package br.com.nornelia.cliente.model

data class AcervoCategoriaGroup(
    val codigo: String,
    val nome: String,
    val icon: String,
    val documentos: List<AcervoDocumento>
)
