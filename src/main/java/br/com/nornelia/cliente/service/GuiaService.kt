package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.model.Guia
import br.com.nornelia.cliente.model.GuiasResponse

/** The active company's tax slips (guias) per month, and reporting one paid. */
class GuiaService(private val apiService: APIService) {

    /** The guias of one month, [competencia] as yyyy-MM. */
    suspend fun listGuias(competencia: String): List<Guia> =
        apiService.request(
            action = "guias_list",
            method = "GET",
            queryParams = mapOf("competencia" to competencia),
            responseType = GuiasResponse::class.java
        ).guias.orEmpty()

    /** Reports the guia paid, with the uploaded receipt's document id when there is one. */
    suspend fun markPaid(guiaId: Int, docId: Int?) {
        apiService.request(
            action = "guia_pago",
            body = mapOf("guia_id" to guiaId, "comprovante_doc_id" to docId),
            responseType = EmptyResponse::class.java
        )
    }
}
