package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.model.AcervoDocumento
import com.google.gson.annotations.SerializedName

/** Resposta com os documentos do acervo. */
data class AcervoDocumentosResponse(
    @SerializedName("documentos") val documentos: List<AcervoDocumento>
)
