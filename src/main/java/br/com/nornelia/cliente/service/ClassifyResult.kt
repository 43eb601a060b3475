/*
 * Models each classification outcome as a sealed type, so a when over it must handle every
 * variant. Two variants carry extracted document fields; the four failure variants carry a message
 * and, for some, an optional number.
 */
package br.com.nornelia.cliente.service

sealed class ClassifyResult {
    data class Success(
        val docTipoId: Int,
        val docTipoCodigo: String,
        val docTipoNome: String,
        val competencia: String?,
        val valor: Double?,
        val vencimento: String?,
        val cnpjEmitente: String?,
        val nomeEmitente: String?,
        val confidence: Double?
    ) : ClassifyResult()

    /**
     * Same fields as Success; being a distinct type lets callers tell the two apart.
     */
    data class Cached(
        val docTipoId: Int,
        val docTipoCodigo: String,
        val docTipoNome: String,
        val competencia: String?,
        val valor: Double?,
        val vencimento: String?,
        val cnpjEmitente: String?,
        val nomeEmitente: String?,
        val confidence: Double?
    ) : ClassifyResult()

    data class RateLimited(val message: String, val retryAfter: Int? = null) : ClassifyResult()
    data class QuotaExceeded(val message: String) : ClassifyResult()
    data class Unavailable(val message: String) : ClassifyResult()
    data class Error(val message: String, val code: Int? = null) : ClassifyResult()
}
