/*
 * Wraps the JSON array under the key tipos as a list of AcervoTipo entries.
 */
package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.model.AcervoTipo

import com.google.gson.annotations.SerializedName

data class AcervoTiposResponse(
    @SerializedName("tipos") val tipos: List<AcervoTipo>,
)
