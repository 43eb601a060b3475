/*
 * Gson-mapped expiry alert linking an archived document id to its validity date and days
 * remaining.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

data class AcervoExpiring(
    @SerializedName("acervo_doc_id") val acervoDocId: Int,
    @SerializedName("tipo_nome") val tipoNome: String,
    @SerializedName("data_validade") val dataValidade: String,
    @SerializedName("dias_restantes") val diasRestantes: Int
)
