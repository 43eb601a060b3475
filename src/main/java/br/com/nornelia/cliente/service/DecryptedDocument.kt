/*
 * Holds raw bytes with a file name and MIME type; equality and hashing are overridden so the byte
 * array is compared by content, not by reference.
 */
package br.com.nornelia.cliente.service

data class DecryptedDocument(
    val data: ByteArray,
    val filename: String,
    val mimeType: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DecryptedDocument) return false
        return data.contentEquals(other.data) && filename == other.filename && mimeType == other.mimeType
    }
    /**
     * Hashes the same three fields that equals compares, so equal documents hash alike.
     */
    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + filename.hashCode()
        result = 31 * result + mimeType.hashCode()
        return result
    }
}
