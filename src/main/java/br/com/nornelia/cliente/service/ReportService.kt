/*
 * Fetches tax and document reports through APIService. Tax items arrive encrypted; each is
 * decrypted with its group key via E2EV3CryptoService and summed into twelve monthly buckets per
 * tax type plus a yearly total. Document listings pass through, sending only the filters the
 * caller supplied.
 */
package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.model.ImpostoItem
import br.com.nornelia.cliente.model.ImpostoTipo
import br.com.nornelia.cliente.model.ImpostoTipoRaw
import br.com.nornelia.cliente.model.MeusDocumentosResponse
import br.com.nornelia.cliente.model.MeusImpostosRawResponse
import br.com.nornelia.cliente.model.MeusImpostosResponse

class ReportService(private val apiService: APIService) {

    suspend fun getMeusImpostos(ano: Int): MeusImpostosResponse {
        val params = mapOf("ano" to ano.toString())
        val raw = apiService.request(
            "report_meus_impostos", "GET",
            queryParams = params, responseType = MeusImpostosRawResponse::class.java
        )

        val tipos = raw.tipos.map { tipoRaw ->
            val meses = MutableList(12) { 0.0 }
            var total = 0.0

            tipoRaw.itens.forEach { item ->
                val groupId = item.groupId ?: return@forEach
                // The stored amount wins; the AI amount is used only when that yields nothing and
                // confidence is at least 0.8, missing confidence counting as 0.0.
                val valor = decryptAmount(item.encryptedValor, item.valorIv, groupId)
                    ?: if ((item.aiConfianca ?: 0.0) >= 0.8) {
                        decryptAmount(item.encryptedAiValor, item.aiValorIv, groupId)
                    } else null

                if (valor != null) {
                    // Month 1 maps to index 0; out-of-range months are clamped, so 13 lands in
                    // December.
                    val monthIdx = (item.mes - 1).coerceIn(0, 11)
                    meses[monthIdx] += valor
                    total += valor
                }
            }

            ImpostoTipo(tipo = tipoRaw.tipo, meses = meses, total = total)
        }

        val totalAno = tipos.sumOf { it.total }
        return MeusImpostosResponse(tipos = tipos, totalAno = totalAno)
    }

    /**
     * Returns null on missing input, failed decryption or non-numeric plaintext, so such items add
     * nothing.
     */
    private fun decryptAmount(enc: String?, iv: String?, groupId: Int): Double? {
        if (enc.isNullOrBlank() || iv.isNullOrBlank()) return null
        val plain = E2EV3CryptoService.decryptField(enc, iv, groupId) ?: return null
        return plain.toDoubleOrNull()
    }

    suspend fun getMeusDocumentos(docTipo: String? = null, periodoInicio: String? = null, periodoFim: String? = null): MeusDocumentosResponse {
        val params = mutableMapOf<String, String>()
        docTipo?.let { params["doc_tipo"] = it }
        periodoInicio?.let { params["periodo_inicio"] = it }
        periodoFim?.let { params["periodo_fim"] = it }
        return apiService.request(
            "report_meus_documentos", "GET",
            queryParams = params, responseType = MeusDocumentosResponse::class.java
        )
    }
}
