/*
 * Keeps document bytes in an encrypted on-disk cache, one file per document id in a folder under
 * the app's cache directory. Reads and writes go through EncryptedFile with one AES-256-GCM master
 * key, and a failure on either side deletes the entry so callers just see a miss.
 */
package br.com.nornelia.cliente.service

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File

class DocumentCacheService(context: Context) {

    private val appContext: Context = context.applicationContext

    private val cacheDir: File = File(appContext.cacheDir, "documents").also { it.mkdirs() }

    private val masterKey = MasterKey.Builder(appContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private fun fileFor(docId: Int) = File(cacheDir, "doc_$docId.enc")

    private fun encryptedFile(f: File) = EncryptedFile.Builder(
        appContext,
        f,
        masterKey,
        EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
    ).build()

    fun getCached(docId: Int): ByteArray? {
        val f = fileFor(docId)
        if (!f.exists()) return null
        return try {
            encryptedFile(f).openFileInput().use { it.readBytes() }
        } catch (e: Exception) {
            // Unreadable entry: drop it so it gets fetched again
            runCatching { f.delete() }
            null
        }
    }

    fun cache(docId: Int, data: ByteArray) {
        val f = fileFor(docId)
        try {
            // EncryptedFile will not open output over an existing file, so the old entry must be
            // removed first.
            if (f.exists()) f.delete()
            encryptedFile(f).openFileOutput().use { it.write(data) }
        } catch (e: Exception) {
            // No partly written entry is left behind.
            runCatching { f.delete() }
        }
    }

    fun clearAll() {
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Counts encrypted file sizes, so the total includes encryption overhead; it is 0 when the
     * folder cannot be listed.
     */
    fun getCacheSize(): Long = cacheDir.listFiles()?.sumOf { it.length() } ?: 0L
}
