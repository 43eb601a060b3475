/*
 * Carries one office request as read from JSON through Gson, and derives display values from it:
 * whether it counts as the user's own request, whether it is closed, the period as MM/yyyy, and
 * the deadline and closing dates converted from yyyy-MM-dd to dd/MM/yyyy.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Pedido do Escritório — documento solicitado e/ou aviso de vencimento.
 * - direção "contador_cliente": não conta como pedido próprio; qualquer
 *   outra direção conta (ver [istVonMir]);
 * - situação "recebido"/"dispensado": encerrado.
 */
data class Anforderung(
    @SerializedName("id") val id: Int,
    @SerializedName("empresa_id") val empresaId: Int? = null,
    @SerializedName("direcao") val direcao: String? = null,
    @SerializedName("competencia_ano") val competenciaAno: Int? = null,
    @SerializedName("competencia_mes") val competenciaMes: Int? = null,
    @SerializedName("data_limite") val dataLimite: String? = null,   // yyyy-MM-dd
    @SerializedName("status") val status: String? = null,
    @SerializedName("situacao") val situacao: String? = null,
    @SerializedName("nome") val nome: String? = null,
    @SerializedName("descricao") val descricao: String? = null,
    @SerializedName("instrucoes") val instrucoes: String? = null,
    @SerializedName("doc_tipo_id") val docTipoId: Int? = null,
    @SerializedName("dias_restantes") val diasRestantes: Int? = null,
    @SerializedName("recebido_em") val recebidoEm: String? = null     // data do encerramento
) {
    /**
     * A null direction also counts as own, since only that exact string is excluded.
     */
    val istVonMir get() = direcao != "contador_cliente"

    /**
     * A null situacao counts as still open.
     */
    val istErledigt get() = situacao == "recebido" || situacao == "dispensado"

    /**
     * Month 3 and year 2024 give "03/2024"; if either is missing the result is empty.
     */
    val competenciaAnzeige get() =
        if (competenciaAno != null && competenciaMes != null)
            "%02d/%04d".format(competenciaMes, competenciaAno) else ""

    fun fristAnzeige() = anzeige(dataLimite)
    fun erledigtAnzeige() = anzeige(recebidoEm)

    private fun anzeige(wert: String?): String? = wert?.let {
        try {
            // The take(10) cuts off any time part, so "2024-03-05T10:00" shows as "05/03/2024";
            // input that won't parse gives null instead of throwing.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it.take(10))
                ?.let { d -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(d) }
        } catch (_: Exception) { null }
    }
}
