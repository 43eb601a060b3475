/*
 * Describes a shared file stored at a local path until it is uploaded; uploaded is its only
 * mutable field.
 */
package br.com.nornelia.cliente.model

data class PendingUpload(
    val id: String,
    val originalName: String,
    val fileExtension: String,
    val localPath: String,
    val sharedAt: Long,
    var uploaded: Boolean = false
) {
    /**
     * An empty name falls back to the extension, so a nameless pdf shows as Documento.pdf.
     */
    val displayName: String get() = if (originalName.isNotEmpty()) originalName else "Documento.$fileExtension"
    /**
     * The extension is lowercased first, so PNG and png both map to image.
     */
    val fileIcon: String get() = when (fileExtension.lowercase()) {
        "pdf" -> "picture_as_pdf"
        "xml" -> "code"
        "jpg", "jpeg", "png" -> "image"
        else -> "description"
    }
}
