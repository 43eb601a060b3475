/*
 * classify ignores its bytes and MIME type and always returns Unavailable, with a Portuguese
 * message telling the user to choose the type manually.
 */
package br.com.nornelia.cliente.service

/**
 * Any classify call returns [ClassifyResult.Unavailable].
 */
class ClassificationService {

    @Suppress("UNUSED_PARAMETER")
    suspend fun classify(fileData: ByteArray, mimeType: String): ClassifyResult {
        return ClassifyResult.Unavailable(
            "Classificação automática indisponível — selecione o tipo manualmente."
        )
    }
}
