package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.model.AcervoCompleteness
import com.google.gson.annotations.SerializedName

/** Resposta com a completude do acervo. */
data class AcervoCompletenessResponse(
    @SerializedName("completeness") val completeness: AcervoCompleteness
)
