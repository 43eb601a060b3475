/*
 * Documento maps a document record from JSON through Gson, carrying plaintext metadata alongside
 * encrypted_* strings, each paired with an IV field. Computed properties decrypt those pairs on
 * every read through E2EV3CryptoService.decryptField, using clienteId as the group id. If
 * clienteId is null, no field can be decrypted. Other properties parse the creation timestamp,
 * derive the file extension (for example "Nota.PDF" gives "pdf", and a name with no dot gives
 * null) and classify the document by its type code for guide detection and icon choice.
 */
package br.com.nornelia.cliente.model

import br.com.nornelia.cliente.service.E2EV3CryptoService
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class Documento(
    @SerializedName("id")
    val id: Int,
    @SerializedName("empresa_id")
    val clienteId: Int? = null,
    @SerializedName("competencia")
    val competencia: String? = null,
    @SerializedName("doc_tipo_id")
    val docTipoId: Int? = null,
    @SerializedName("descricao")
    val descricao: String? = null,
    @SerializedName("arquivo_nome")
    val arquivoNome: String? = null,
    @SerializedName("arquivo_tamanho")
    val arquivoTamanho: Int? = null,
    @SerializedName("arquivo_mime")
    val arquivoMime: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("uploaded_by")
    val uploadedBy: Int? = null,
    @SerializedName("criado_em")
    val criadoEm: String? = null,

    // ── E2E encrypted fields ──
    @SerializedName("encrypted_valor")
    val encryptedValor: String? = null,
    @SerializedName("valor_iv")
    val valorIv: String? = null,
    @SerializedName("encrypted_ai_valor")
    val encryptedAiValor: String? = null,
    @SerializedName("ai_valor_iv")
    val aiValorIv: String? = null,
    @SerializedName("ai_confianca")
    val aiConfianca: Double? = null,
    @SerializedName("ai_tipo_detectado")
    val aiTipoDetectado: String? = null,
    @SerializedName("encrypted_cnpj_emitente")
    val encryptedCnpjEmitente: String? = null,
    @SerializedName("cnpj_emitente_iv")
    val cnpjEmitenteIv: String? = null,
    @SerializedName("encrypted_nome_emitente")
    val encryptedNomeEmitente: String? = null,
    @SerializedName("nome_emitente_iv")
    val nomeEmitenteIv: String? = null,
    @SerializedName("encrypted_banco")
    val encryptedBanco: String? = null,
    @SerializedName("banco_iv")
    val bancoIv: String? = null,
    @SerializedName("vencimento")
    val vencimento: String? = null,
    @SerializedName("validade")
    val validade: String? = null,
    @SerializedName("direcao")
    val direcao: String? = null,

    // ── Reforma Tributaria ──
    @SerializedName("cbs_valor")
    val cbsValor: Double? = null,
    @SerializedName("ibs_valor")
    val ibsValor: Double? = null,
    @SerializedName("is_valor")
    val isValor: Double? = null,
    @SerializedName("decore_relevant")
    val decoreRelevant: Int? = null,

    @SerializedName("empresa_nome")
    val clienteNome: String? = null,
    @SerializedName("doc_tipo_codigo")
    val docTipoCodigo: String? = null,
    @SerializedName("doc_tipo_nome")
    val docTipoNome: String? = null,
    @SerializedName("doc_tipo_icon")
    val docTipoIcon: String? = null,
    @SerializedName("doc_tipo_categoria")
    val docTipoCategoria: String? = null,
    @SerializedName("encrypted_rejeitado_motivo")
    val encryptedRejeitadoMotivo: String? = null,
    @SerializedName("rejeitado_motivo_iv")
    val rejeitadoMotivoIv: String? = null,
    @SerializedName("rejeitado_em")
    val rejeitadoEm: String? = null,

    // ── V3 Metadata Encryption ──
    @SerializedName("e2e_encrypted")
    val e2eEncrypted: Int? = null,
    @SerializedName("encrypted_descricao")
    val encryptedDescricao: String? = null,
    @SerializedName("descricao_iv")
    val descricaoIv: String? = null,
    @SerializedName("encrypted_filename_b64")
    val encryptedFilenameB64: String? = null,
    @SerializedName("filename_iv_hex")
    val filenameIvHex: String? = null,
    @SerializedName("file_size")
    val fileSize: Int? = null
) {
    // Only the exact value 1 counts; null, 0 or any other number reads as not encrypted.
    val isE2EEncrypted: Boolean get() = e2eEncrypted == 1

    /** Returns the decrypted descricao, falling back to plaintext */
    val displayDescricao: String? get() {
        // Any missing piece (ciphertext, IV or group id) falls back to the plaintext descricao, so
        // older unencrypted records still display.
        val enc = encryptedDescricao ?: return descricao
        val iv = descricaoIv ?: return descricao
        val gid = clienteId ?: return descricao
        // A failed decryption that yields null also falls back to the plaintext value rather than
        // returning null.
        return E2EV3CryptoService.decryptField(enc, iv, gid) ?: descricao
    }

    /** Extract file extension from arquivoNome */
    val arquivoTipo: String?
        get() = arquivoNome?.substringAfterLast('.', "")?.lowercase()?.ifEmpty { null }

    /** Parse criadoEm to Date */
    val createdAt: Date?
        get() {
            // A null timestamp gives null without trying any pattern.
            val str = criadoEm ?: return null
            return try {
                // New formatter instances are built on each read, so no SimpleDateFormat instance
                // is shared between callers or threads.
                val formats = listOf(
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                )
                // Patterns are tried in order and the first successful parse wins: a value with
                // milliseconds and a trailing Z matches the first, one without milliseconds
                // matches the second, and a space-separated value matches the third.
                for (f in formats) {
                    // Every pattern is read as UTC, including the space-separated form, which
                    // carries no zone of its own.
                    f.timeZone = TimeZone.getTimeZone("UTC")
                    try { return f.parse(str) } catch (_: Exception) {}
                }
                // Reached only when no pattern parsed the string.
                null
            } catch (_: Exception) { null }
        }

    /**
     * Resolve o valor decifrado do documento, usando o valor da IA
     * quando a confiança for de pelo menos 0.8.
     */
    val displayValor: Double? get() {
        // There is no plaintext amount to fall back on, so a missing group id means no value at
        // all.
        val groupId = clienteId ?: return null

        // The main encrypted amount always takes precedence over the AI amount when it decrypts to
        // a number.
        val fromMain = decryptAmount(encryptedValor, valorIv, groupId)
        if (fromMain != null) return fromMain

        // A null confidence counts as 0.0, so the AI amount is skipped; 0.8 passes the check,
        // while 0.79 does not.
        if ((aiConfianca ?: 0.0) >= 0.8) {
            val fromAi = decryptAmount(encryptedAiValor, aiValorIv, groupId)
            if (fromAi != null) return fromAi
        }

        // Null here also makes hasRelevantValor false, because that property treats null as 0.0.
        return null
    }

    val rejeitadoMotivo: String? get() =
        decryptText(encryptedRejeitadoMotivo, rejeitadoMotivoIv)

    /** CNPJ emitente decrypted, or null if unavailable */
    val cnpjEmitente: String?
        get() = decryptText(encryptedCnpjEmitente, cnpjEmitenteIv)

    /** Nome do emitente decrypted, or null if unavailable */
    val nomeEmitente: String?
        get() = decryptText(encryptedNomeEmitente, nomeEmitenteIv)

    /** Nome do banco decrypted, or null if unavailable */
    val banco: String?
        get() = decryptText(encryptedBanco, bancoIv)

    // Unlike displayDescricao, this helper has no plaintext fallback. A blank string counts as
    // missing, the same as null.
    private fun decryptText(enc: String?, iv: String?): String? {
        val groupId = clienteId ?: return null
        if (enc.isNullOrBlank() || iv.isNullOrBlank()) return null
        return E2EV3CryptoService.decryptField(enc, iv, groupId)
    }

    // The group id is passed in because displayValor has already resolved it once for both of its
    // attempts.
    private fun decryptAmount(enc: String?, iv: String?, groupId: Int): Double? {
        if (enc.isNullOrBlank() || iv.isNullOrBlank()) return null
        val valorStr = E2EV3CryptoService.decryptField(enc, iv, groupId)
        // Text that is not a plain Kotlin number yields null; for example, "1234.56" parses, but
        // "1.234,56" does not.
        return valorStr?.toDoubleOrNull()
    }

    /** Returns true if this document is a tax guide (guia de imposto) */
    val isGuia: Boolean
        get() {
            // The comparison ignores case: "guia_fgts" becomes "GUIA_FGTS" and matches the GUIA_
            // prefix.
            val code = docTipoCodigo?.uppercase() ?: return false
            return code == "DARF" || code == "DAS" || code == "GARE" || code == "GPS"
                || code.startsWith("GUIA_")
        }

    /** Returns true if this doc has a positive valor once decrypted. */
    val hasRelevantValor: Boolean
        get() = (displayValor ?: 0.0) > 0.0

    /** Icon name for the document type */
    val icon: String
        get() {
            // A missing type code gets the same generic icon as an unknown code.
            val code = docTipoCodigo?.uppercase() ?: return "description"
            // Branches are checked top to bottom, and the first match decides the icon.
            return when {
                code == "NF" || code == "NFE" || code == "NFSE" -> "receipt_long"
                code == "BOLETO" -> "payments"
                // This uses the same code set as isGuia, so guides get this icon; if the set of
                // guide codes changes, both places need the same edit.
                code == "DARF" || code == "DAS" || code == "GARE" || code == "GPS"
                    || code.startsWith("GUIA_") -> "account_balance"
                code == "EXTRATO" || code == "EXTRATO_BANCARIO" -> "account_balance_wallet"
                code == "CONTRATO" -> "handshake"
                code == "RECIBO" -> "receipt"
                code == "COMPROVANTE" || code == "COMPROVANTE_PGTO" -> "verified"
                code == "BALANCETE" || code == "BALANCO" -> "bar_chart"
                code == "FOLHA" || code == "FOLHA_PGTO" -> "groups"
                code == "CERTIDAO" || code == "CND" -> "workspace_premium"
                code == "ALVARA" -> "badge"
                code == "PROCURACAO" -> "gavel"
                code == "IR" || code == "IRPF" || code == "IRPJ" -> "calculate"
                code == "DECORE" -> "trending_up"
                else -> "description"
            }
        }
}
