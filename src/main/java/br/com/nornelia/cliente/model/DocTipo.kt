/*
 * Describes one document type, read by Gson from snake_case JSON keys.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/**
 * The keys id, codigo, categoria and direcao are declared non-null. The display and description
 * fields may be absent.
 */
data class DocTipo(
    @SerializedName("id")        val id: Int,
    @SerializedName("codigo")    val codigo: String,
    @SerializedName("nome")      val nome: String? = null,
    @SerializedName("nome_pt")   val nomePt: String? = null,
    @SerializedName("descricao") val descricao: String? = null,
    @SerializedName("categoria") val categoria: String,
    @SerializedName("direcao")   val direcao: String,
    @SerializedName("icon")      val icon: String? = null
)
