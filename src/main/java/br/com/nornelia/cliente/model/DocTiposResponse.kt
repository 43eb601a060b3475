/*
 * Wraps the list of document types found under the JSON key "tipos".
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class DocTiposResponse(
    @SerializedName("tipos") val tipos: List<DocTipo>
)
