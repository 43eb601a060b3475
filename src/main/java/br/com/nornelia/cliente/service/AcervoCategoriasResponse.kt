package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.model.AcervoCategoria
import com.google.gson.annotations.SerializedName

/** Resposta com as categorias do acervo. */
data class AcervoCategoriasResponse(
    @SerializedName("categorias") val categorias: List<AcervoCategoria>
)
