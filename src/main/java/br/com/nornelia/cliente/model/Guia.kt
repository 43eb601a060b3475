/*
 * Models a payment guide read from JSON, whose description, value and barcode arrive encrypted,
 * each with its own IV. Computed properties decrypt those fields through E2EV3CryptoService on
 * every read, passing empresaId to the service. Other properties derive the paid, overdue and open
 * states from status and from the due date compared with today in São Paulo.
 */
package br.com.nornelia.cliente.model

import br.com.nornelia.cliente.service.E2EV3CryptoService
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Guia do cliente, com metadados do documento (doc_id) e do
 * comprovante (comprovante_doc_id).
 * Campos cifrados E2EV3, decifrados com o empresaId.
 */
data class Guia(
    @SerializedName("id") val id: Int,
    @SerializedName("empresa_id") val empresaId: Int? = null,
    @SerializedName("tipo") val tipo: String? = null,
    @SerializedName("encrypted_descricao") val encryptedDescricao: String? = null,
    @SerializedName("descricao_iv") val descricaoIv: String? = null,
    @SerializedName("encrypted_valor") val encryptedValor: String? = null,
    @SerializedName("valor_iv") val valorIv: String? = null,
    @SerializedName("encrypted_codigo_barras") val encryptedCodigoBarras: String? = null,
    @SerializedName("codigo_barras_iv") val codigoBarrasIv: String? = null,
    @SerializedName("data_vencimento") val dataVencimento: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("doc_id") val docId: Int? = null,
    @SerializedName("doc_status") val docStatus: String? = null, // uploaded = arquivo anexado
    @SerializedName("comprovante_doc_id") val comprovanteDocId: Int? = null,
    @SerializedName("comprovante_status") val comprovanteStatus: String? = null,
    @SerializedName("pago_em") val pagoEm: String? = null,
    @SerializedName("tipo_nome") val tipoNome: String? = null,
) {
    /**
     * Returns null without calling the crypto service when empresaId, the ciphertext or the IV is
     * missing or blank; otherwise returns whatever decryptField yields.
     */
    private fun entschluessle(enc: String?, iv: String?): String? {
        val gid = empresaId ?: return null
        if (enc.isNullOrBlank() || iv.isNullOrBlank()) return null
        return E2EV3CryptoService.decryptField(enc, iv, gid)
    }

    /**
     * Decrypted text is parsed as a Double, so text such as "12,50" yields null instead of
     * throwing.
     */
    val valor: Double? get() = entschluessle(encryptedValor, valorIv)?.toDoubleOrNull()
    val descricao: String? get() = entschluessle(encryptedDescricao, descricaoIv)
    val codigoPix: String? get() = entschluessle(encryptedCodigoBarras, codigoBarrasIv)
    val hatDatei: Boolean get() = docStatus == "uploaded"
    val hatBeleg: Boolean get() = comprovanteStatus == "uploaded"
    /**
     * Both "pago" and "paga" count as paid, and the match is case-sensitive.
     */
    val istBezahlt: Boolean get() = status == "pago" || status == "paga"

    /** Vencida = não paga e vencimento menor que hoje (America/Sao_Paulo). */
    val istUeberfaellig: Boolean
        get() {
            if (istBezahlt) return false
            val v = dataVencimento ?: return false
            // Plain string comparison matches date order only while dataVencimento uses
            // zero-padded yyyy-MM-dd; a due date equal to today is not overdue.
            return v < heuteISO()
        }

    /**
     * Paid is checked first, so a paid guide never reports UEBERFAELLIG.
     */
    val zustand: Zustand
        get() = when {
            istBezahlt -> Zustand.BEZAHLT
            istUeberfaellig -> Zustand.UEBERFAELLIG
            else -> Zustand.OFFEN
        }

    /**
     * Locale.US keeps ASCII digits so the result compares correctly with dataVencimento.
     */
    private fun heuteISO(): String {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        f.timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        return f.format(Date())
    }

    enum class Zustand { OFFEN, UEBERFAELLIG, BEZAHLT }
}
