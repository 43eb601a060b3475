/*
 * Tracks one file through classification and upload; only competencia and isClassifying change in
 * place, and status is derived from the upload fields.
 */
package br.com.nornelia.cliente.model

import br.com.nornelia.cliente.service.E2EUploadResult
import br.com.nornelia.cliente.ui.upload.UploadItemStatus
import java.util.UUID

data class UploadItem(
    val id: String = UUID.randomUUID().toString(),
    val fileName: String,
    val fileData: ByteArray,
    val mimeType: String,
    /** The classification's confidence; null while the item is not classified. */
    val classification: Double? = null,
    val docTipoId: Int? = null,
    var competencia: String,
    val classifiedValor: Double? = null,
    val vencimentoBoleto: String? = null,
    val classificationError: String? = null,
    // UI state
    var isClassifying: Boolean = false,
    /** 0 before sending, 0.1 while it is sent, 1 once the server took it. */
    val uploadProgress: Double = 0.0,
    val uploadError: String? = null,
    val uploadResponse: E2EUploadResult? = null
) {
    val status: UploadItemStatus
        get() = when {
            // The cases are checked in order, so an error outranks a response, and any progress
            // above zero with neither counts as sending.
            uploadError != null -> UploadItemStatus.ERRO
            uploadResponse != null -> UploadItemStatus.ENVIADO
            uploadProgress > 0.0 -> UploadItemStatus.ENVIANDO
            else -> UploadItemStatus.PENDENTE
        }

    /**
     * Equality uses only the id, so copies with new progress or results still match the same item,
     * and the ByteArray contents are never compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadItem) return false
        return id == other.id
    }
    override fun hashCode(): Int = id.hashCode()
}
