/*
 * Gson-mapped wrapper for the JSON key tipos, holding the still-encrypted ImpostoTipoRaw rows.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class MeusImpostosRawResponse(
    @SerializedName("tipos") val tipos: List<ImpostoTipoRaw> = emptyList(),
)
