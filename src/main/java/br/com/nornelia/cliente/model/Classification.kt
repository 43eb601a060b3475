/*
 * Carries the fields extracted from a document's classification, all optional, parsed by Gson from
 * snake_case JSON keys.
 */
package br.com.nornelia.cliente.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin generates a no-argument constructor and any key
 * absent from the JSON stays null.
 */
data class Classification(
    @SerializedName("tipo")              val tipo: String? = null,
    @SerializedName("competencia")       val competencia: String? = null,
    @SerializedName("valor")             val valor: Double? = null,
    @SerializedName("vencimento")        val vencimento: String? = null,
    @SerializedName("cnpj_emitente")     val cnpjEmitente: String? = null,
    @SerializedName("cnpj_destinatario") val cnpjDestinatario: String? = null,
    @SerializedName("confianca")         val confianca: Double? = null
)
