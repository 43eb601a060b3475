package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/**
 * Tipo de acervo contábil, com os dados da sua categoria.
 */
data class AcervoTipo(
    @SerializedName("id") val id: Int,
    @SerializedName("codigo") val codigo: String,
    @SerializedName("nome") val nome: String,
    @SerializedName("descricao") val descricao: String? = null,
    @SerializedName("tem_validade") val temValidade: Boolean,
    @SerializedName("alerta_dias") val alertaDias: Int? = null,
    @SerializedName("obrigatorio") val obrigatorio: Boolean,
    @SerializedName("ordem") val ordem: Int,
    @SerializedName("categoria_id") val categoriaId: Int? = null,
    @SerializedName("categoria_codigo") val categoriaCodigo: String? = null,
    @SerializedName("categoria_nome") val categoriaNome: String? = null,
    @SerializedName("categoria_icon") val categoriaIcon: String? = null
)
