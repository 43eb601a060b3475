package br.com.nornelia.cliente.model

import java.util.UUID

/**
 * Each instance gets a fresh random UUID id unless one is supplied.
 */
data class UploadItem(
    val id: String = UUID.randomUUID().toString(),
    val fileName: String,
    val fileData: ByteArray,
    val mimeType: String,
    var classification: Classification? = null,
    var selectedDocTipoId: Int? = null,
    var competencia: String,
    var valor: Double? = null,
    var vencimento: String? = null,
    var observacao: String? = null,
    // UI state
    var isClassifying: Boolean = false,
    var isUploading: Boolean = false,
    var isUploaded: Boolean = false,
    var error: String? = null,
    var aiConfianca: Double? = null
) {
    /**
     * Equality is id alone, so changing mutable fields never alters equality or hashing.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadItem) return false
        return id == other.id
    }
    override fun hashCode(): Int = id.hashCode()
}
