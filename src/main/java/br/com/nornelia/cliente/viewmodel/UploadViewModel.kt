package br.com.nornelia.cliente.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.DocTipo
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.model.QuotaInfo
import br.com.nornelia.cliente.model.UploadItem
import br.com.nornelia.cliente.model.UserProfile
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.ClassificationService
import br.com.nornelia.cliente.service.ClassifyResult
import br.com.nornelia.cliente.service.DocTipoCache
import br.com.nornelia.cliente.service.DocumentService
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.util.appString

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

class UploadViewModel(application: Application) : AndroidViewModel(application) {

    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)
    private val classificationService = ClassificationService()
    private val docService = DocumentService(apiService)
    private val docTipoCache = DocTipoCache(apiService)

    // MARK: - Published state

    var queue by mutableStateOf<List<UploadItem>>(emptyList())
        internal set
    var isUploading by mutableStateOf(false)
        internal set
    var quotaInfo by mutableStateOf<QuotaInfo?>(null)
        private set
    var recentUploads by mutableStateOf<List<Documento>>(emptyList())
        private set
    var errorMessage by mutableStateOf<String?>(null)
        internal set
    var successMessage by mutableStateOf<String?>(null)
        internal set /** Contextual hint when opened from a pending/obligation item. */
    var pendenciaContext by mutableStateOf<String?>(null)
        private set
    var pendenciaDocTipoId by mutableStateOf<Int?>(null)
        private set /** True after the camera permission has been granted by the user. */
    var cameraPermissionGranted by mutableStateOf(false)

    /** Optional free-text description. */
    var description by mutableStateOf("")

    /** Competência als Text "MM/YYYY" — manuell editierbar. */
    var competenciaEingabe by mutableStateOf(monatJetzt())

    /** Valor als Text — manuell editierbar. */
    var valorEingabe by mutableStateOf("")

    /** Empresa ID for multi-tenant uploads. */
    var empresaId by mutableStateOf<Int?>(null)

    // MARK: - Kategorien

    /** All document categories from the server (cached). */
    var docTipos by mutableStateOf<List<DocTipo>>(emptyList())
        private set

    /** Globally selected category id. */
    var selectedTipoId by mutableStateOf<Int?>(null)
        private set
    private var outrosTipoIdCache: Int? = null

    /** True, wenn geteilte Dateien (ausTeilen) in der Upload-Queue auf
     * Bestätigung warten. Wird zurückgesetzt, sobald die Queue wieder leer ist. */
    var geteiltWartet by mutableStateOf(false)
        internal set

    /** Sets the pending-reminder context shown as a hint on the upload screen. A non-blank [competencia] pre-fills [competenciaEingabe]. */
    fun setPendenciaContext(nome: String, docTipoId: Int?, competencia: String? = null) {
        pendenciaContext = nome
        pendenciaDocTipoId = docTipoId
        docTipoId?.let { selectedTipoId = it }
        if (competencia != null) {
            (if (competencia.isNotBlank()) competencia else null)?.let {
                competenciaEingabe = it
            }
        }
    }

    /** Clears the pending-reminder context (hint banner). */
    fun clearPendenciaContext() {
        pendenciaContext = null
        pendenciaDocTipoId = null
    }

    /** Fehler-Banner wegdrückbar. */
    fun clearError() {
        errorMessage = null
    }

    /** Erfolgs-Banner wegdrückbar. */
    fun clearSuccess() {
        successMessage = null
    }

    /** Each visit to the Upload tab starts without the last visit's banners. */
    fun resetForNewEntry() {
        clearError()
        clearSuccess()
    }

    /** Gibt die aktuelle Competência als "yyyy-MM" zurück. */
    val currentCompetencia: String
        get() {
            val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
            return sdf.format(Date())
        }

    /** Aktueller Monat als manuell editierbarer Ausgangswert (MM/YYYY). */
    private fun monatJetzt(): String =
        SimpleDateFormat("MM/yyyy", Locale.US).format(Date())

    /** Gibt die manuell eingetragene Competência als "yyyy-MM" zurück,
     * oder null wenn nicht parsebar. Akzeptiert "MM/YYYY", "M-YYYY" und
     * auch "YYYY/MM". */
    private fun competenciaAusEingabe(): String? {
        val teile = competenciaEingabe.trim()
            .split('/', '-', '.')
        if (teile.size != 2) return null
        val a = teile[0].trim().toIntOrNull() ?: return null
        val b = teile[1].trim().toIntOrNull() ?: return null
        /* Ist die erste Zahl > 12, ist sie das Jahr (YYYY/MM);
         * sonst gilt die MM/YYYY-Lesart. */
        val (monat, jahr) = if (a > 12) b to a else a to b
        // The first number counts as the year only when it exceeds 12, so "2024/3" gives month 3
        // of 2024 and "03/2024" gives month 3 of 2024, both "2024-03". "13/2024" is read as year
        // 13, month 2024 and fails this range check, returning null.
        if (monat !in 1..12 || jahr !in 2000..2100) return null
        return "%04d-%02d".format(jahr, monat)
    }

    /** Liest die manuell eingetragene Summe ("1.234,56" oder "1234.56").
     * Mit Komma gilt "," als Dezimal- und "." als Tausendertrennzeichen.
     * Leer oder unparsebar → null. */
    private fun betragAusEingabe(): Double? {
        val raw = valorEingabe.trim()
        if (raw.isBlank()) return null
        // With a comma, dots are dropped and the comma becomes the decimal point, so "1.234,56"
        // becomes "1234.56". Without a comma the text is parsed as is, so "1.234" becomes 1.234.
        val normalisiert = if (raw.contains(',')) {
            raw.replace(".", "").replace(',', '.')
        } else {
            raw
        }
        return normalisiert.toDoubleOrNull()
    }

    /** Returns true if there are pending items not yet classified. */
    val hasUnclassifiedItems: Boolean
        get() = queue.any { it.classification == null && !it.isClassifying }

    // MARK: - docTipo API

    /** Wählt global eine Kategorie für alle Uploads aus. */
    fun selectTipo(id: Int) {
        selectedTipoId = id
    }

    /** Lädt Kategorien aus Cache/API, sofern noch nicht geladen. */
    fun loadDocTipos() {
        // Loads only once per ViewModel. After a failure docTipos stays empty, so the next call
        // tries again.
        if (docTipos.isNotEmpty()) return
        viewModelScope.launch {
            try {
                val tipos = docTipoCache.getAll()
                docTipos = tipos
                // An existing selection is never overwritten. The default prefers codigo "outros",
                // then "outro", then the first category.
                if (selectedTipoId == null) {
                    selectedTipoId = (tipos.firstOrNull { it.codigo == "outros" }
                        ?: tipos.firstOrNull { it.codigo == "outro" }
                        ?: tipos.firstOrNull())?.id
                }
            } catch (e: Exception) {
                // Leise ignorieren
            }
        }
    }

    /** Gibt die ID der “Outros” Kategorie zurück (Cache), 0 wenn keine existiert. */
    private suspend fun outrosTipoId(): Int {
        outrosTipoIdCache?.let { return it }
        val tipo = docTipoCache.findByCodigo("outros")
            ?: docTipoCache.findByCodigo("outro")
        val id = tipo?.id ?: 0
        // Only a non-zero id is cached, so a missing category is looked up again on the next call.
        if (id != 0) outrosTipoIdCache = id
        return id
    }

    // MARK: - Upload Queue Management

    /** Adds files to the queue. Shared files ([ausTeilen]) wait for confirmation. */
    fun addFiles(uris: List<Uri>, context: Context, ausTeilen: Boolean = false) {
        // Nur beim Teilen mit mindestens einer Datei auf Bestätigung warten.
        if (ausTeilen && uris.isNotEmpty()) geteiltWartet = true
        viewModelScope.launch {
            errorMessage = null
            for (uri in uris) {
                try {
                    // A null stream skips this URI without setting an error message.
                    val data = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: continue

                    val fileName = getFileName(uri, context)
                    val mimeType = context.contentResolver.getType(uri) ?: guessMimeType(fileName)

                    // Each item starts with the current month. Classification may replace it
                    // later, and a valid manual entry overrides it at upload.
                    val item = UploadItem(
                        fileName = fileName,
                        fileData = data,
                        mimeType = mimeType,
                        competencia = currentCompetencia
                        // docTipoId wird nicht pro Element gesetzt.
                    )
                    // The list is replaced, not mutated, so the mutableStateOf holder sees a new
                    // value and observers update.
                    queue = queue + item
                } catch (e: Exception) {
                    Log.e("UploadVM", "Error reading file from URI: $uri", e)
                    errorMessage = appString(
                        getApplication(), R.string.upload_error_read_file, e.localizedMessage
                    )
                }
            }
            // Verwaist-Guard: leere Queue = nichts mehr zu bestätigen.
            if (queue.isEmpty()) geteiltWartet = false
        }
    }

    fun addPhoto(bitmap: Bitmap) {
        viewModelScope.launch {
            val baos = ByteArrayOutputStream()
            // Photos are always stored as JPEG at quality 85, regardless of the source bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            val data = baos.toByteArray()

            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            val fileName = "foto_${sdf.format(Date())}.jpg"

            val item = UploadItem(
                fileName = fileName,
                fileData = data,
                mimeType = "image/jpeg",
                competencia = currentCompetencia
                // docTipoId wird nicht pro Element gesetzt.
            )
            queue = queue + item
        }
    }

    fun removeItem(id: String) {
        queue = queue.filter { it.id != id }
        // Verwaist-Guard: leere Queue = keine Ablage zum Bestätigen
        if (queue.isEmpty()) geteiltWartet = false
    }

    // MARK: - Classification (Manuell)

    /** Kategorisiert ein einzelnes Element aus der Warteschlange. */
    fun classifyItem(id: String) {
        viewModelScope.launch {
            val index = queue.indexOfFirst { it.id == id }
            if (index < 0) return@launch

            // Markiere als klassifizierend
            queue = queue.toMutableList().also { it[index] = it[index].copy(isClassifying = true) }

            // The item is read from the updated queue so the copy marked isClassifying is the one
            // passed on.
            val item = queue.find { it.id == id } ?: return@launch
            val result = classificationService.classify(item.fileData, item.mimeType)

            // Aktualisiere Element mit Ergebnis
            val idx = queue.indexOfFirst { it.id == id }
            if (idx < 0) return@launch

            queue = queue.toMutableList().also { list ->
                val current = list[idx].copy(isClassifying = false)
                // Success and Cached are applied the same way. Values from the result replace the
                // item's own only when non-null, and isClassifying is always cleared first.
                list[idx] = when (result) {
                    is ClassifyResult.Success -> current.copy(
                        docTipoId = result.docTipoId,
                        competencia = result.competencia ?: current.competencia,
                        classifiedValor = result.valor ?: current.classifiedValor,
                        vencimentoBoleto = result.vencimento ?: current.vencimentoBoleto,
                        classification = result.confidence
                    )
                    is ClassifyResult.Cached -> current.copy(
                        docTipoId = result.docTipoId,
                        competencia = result.competencia ?: current.competencia,
                        classifiedValor = result.valor ?: current.classifiedValor,
                        vencimentoBoleto = result.vencimento ?: current.vencimentoBoleto,
                        classification = result.confidence
                    )
                    is ClassifyResult.QuotaExceeded -> current.copy(
                        classificationError = appString(getApplication(), R.string.upload_classify_quota_exceeded)
                    )
                    is ClassifyResult.RateLimited -> current.copy(
                        classificationError = appString(getApplication(), R.string.upload_classify_rate_limited)
                    )
                    is ClassifyResult.Unavailable -> current.copy(classificationError = result.message)
                    is ClassifyResult.Error -> current.copy(classificationError = result.message)
                }
            }
        }
    }

    /** Kategorisiert alle nicht klassifizierten Elemente in der Warteschlange. */
    fun classifyAll() {
        viewModelScope.launch {
            // Each classifyItem call launches its own coroutine and returns at once, so items are
            // classified concurrently. The loop walks the queue list as it was at loop start.
            for (item in queue) {
                if (item.classification == null && !item.isClassifying) {
                    classifyItem(item.id)
                }
            }
        }
    }

    // MARK: - Upload

    /** Ensures empresaId is set: uses the current value, then /user_profile, then the session's cliente_id. */
    private suspend fun resolveEmpresaId(): Int? {
        // Only a positive id is accepted. Zero or negative falls through to the profile lookup.
        if (empresaId != null && empresaId!! > 0) return empresaId

        // Try loading from /user_profile
        try {
            val resp = apiService.request<UserProfile>("user_profile", "GET")
            val id = resp.empresaId
                ?: resp.empresas?.firstOrNull()?.empresaId
            Log.d("UploadVM", "Profile loaded: empresa_id=$id, empresas=${resp.empresas?.map { "${it.empresaId}:${it.displayName}" }}")
            if (id != null && id > 0) {
                empresaId = id
                return id
            }
        } catch (e: Exception) {
            Log.w("UploadVM", "Could not load profile for empresa_id", e)
        }

        // Fallback: cliente_id der Sitzung
        val session = secureStorage.getSession()
        // Last resort is the session's clienteId. Null here means the upload is sent without an
        // empresa.
        if (session?.clienteId != null && session.clienteId > 0) {
            empresaId = session.clienteId
            return session.clienteId
        }

        return null
    }

    /** Lädt alle Elemente der Warteschlange hoch. */
    fun uploadAll() {
        // An empty queue sets an error at once without starting a coroutine or touching
        // isUploading.
        if (queue.isEmpty()) {
            errorMessage = appString(getApplication(), R.string.upload_no_file_selected)
            return
        }
        viewModelScope.launch {
            isUploading = true
            errorMessage = null

            var successCount = 0
            var errors = mutableListOf<String>()
            // Total is fixed before the loop, so any skipped item makes successCount fall short of
            // total and avoids the full-success branch.
            val total = queue.size

            // Iterates a snapshot because the queue is reassigned inside the loop. Items removed
            // meanwhile are skipped by the index check and count as not uploaded.
            for (item in queue.toList()) {
                val idx = queue.indexOfFirst { it.id == item.id }
                if (idx < 0) continue

                // Markiere als hochladend
                queue = queue.toMutableList().also { it[idx] = it[idx].copy(uploadProgress = 0.1) }

                try {
                    val result = docService.uploadDocument(
                        fileData = item.fileData,
                        filename = item.fileName,
                        mimeType = item.mimeType,
                        competencia = competenciaAusEingabe() ?: item.competencia,
                        classification = item.classification,
                        docTipoId = selectedTipoId ?: outrosTipoId(),
                        tipoId = "cliente",
                        empresaId = resolveEmpresaId(),
                        description = description.takeIf { it.isNotBlank() },
                        // Manuell eingetragene Summe hat Vorrang vor dem erkannten Wert.
                        valor = betragAusEingabe() ?: item.classifiedValor,
                        dueDate = item.vencimentoBoleto
                    )

                    successCount++
                    queue = queue.toMutableList().also { list ->
                        val uidx = list.indexOfFirst { it.id == item.id }
                        if (uidx >= 0) {
                            list[uidx] = list[uidx].copy(
                                uploadProgress = 1.0,
                                uploadError = null,
                                uploadResponse = result
                            )
                        }
                    }
                } catch (e: Exception) {
                    // The error list falls back to a fixed text when the exception has no message,
                    // while the item itself stores e.toString().
                    errors.add(e.localizedMessage ?: "Erro ao enviar")

                    queue = queue.toMutableList().also { list ->
                        val uidx = list.indexOfFirst { it.id == item.id }
                        if (uidx >= 0) {
                            list[uidx] = list[uidx].copy(
                                uploadProgress = 0.0,
                                uploadError = e.localizedMessage ?: e.toString()
                            )
                        }
                    }
                }
            }

            isUploading = false

            // Only a full success clears the queue. On partial success failed and uploaded items
            // stay listed with their progress and error.
            if (successCount == total) {
                successMessage = appString(getApplication(), R.string.upload_success_all, successCount)
                // Limpar fila após sucesso completo
                queue = emptyList()
                // Geteilte Ablage wurde verwendet.
                geteiltWartet = false
            } else if (successCount > 0) {
                // Only the first error message is appended to the partial-success text.
                successMessage = appString(getApplication(), R.string.upload_success_partial, successCount, total) + "\n" + (errors.firstOrNull() ?: "")
                // Auch bei Teil-Erfolg ist die geteilte Ablage "verwendet".
                geteiltWartet = false
            } else {
                // With no successes, the first error wins over the generic failure text.
                errorMessage = errors.firstOrNull() ?: appString(getApplication(), R.string.upload_error_failed)
            }

            // Atualizar recentes
            loadRecentUploads()
        }
    }

    // MARK: - Recentes

    fun loadRecentUploads() {
        viewModelScope.launch {
            try {
                // Lists only the current month's documents. On failure the previous recentUploads
                // stay unchanged.
                val response = docService.listDocuments(
                    competencia = currentCompetencia,
                    direcao = "cliente_contador",
                )
                recentUploads = response.documentos ?: emptyList()
            } catch (e: Exception) {
                // Leise ignorieren
            }
        }
    }

    // MARK: - Helpers

    private fun getFileName(uri: Uri, context: Context): String {
        // "document" is used when the query returns no cursor, no rows, no DISPLAY_NAME column or
        // a null name.
        var name = "document"
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    name = it.getString(nameIndex) ?: "document"
                }
            }
        }
        return name
    }

    private fun guessMimeType(fileName: String): String {
        // A name without a dot yields an empty extension, which maps to application/octet-stream.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            // Imagens base
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            // Imagens extendidas
            "tif", "tiff" -> "image/tiff"
            "heic", "heif" -> "image/heic"
            "webp" -> "image/webp"
            // Dokumente base
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "rtf" -> "application/rtf"
            // Dokumente extendidos
            "odt" -> "application/vnd.oasis.opendocument.text"
            "xml" -> "application/xml"
            // Dados
            "csv" -> "text/csv"
            "ofx" -> "application/x-ofx"
            "zip" -> "application/zip"
            "txt" -> "text/plain"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ods" -> "application/vnd.oasis.opendocument.spreadsheet"
            else -> "application/octet-stream"
        }
    }
}
