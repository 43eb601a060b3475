/*
 * Holds the inbox screen's state as Compose-observable properties and fills it from the document
 * service. Every load goes through loadDocuments, which fetches one page of 50, sorts it newest
 * first, computes the page count and decrypts end-to-end filenames into a map keyed by document
 * id. Loads start from init, from a local push broadcast, and from the confirm, period and
 * next-page actions. Only reload skips a start while another load is running. The receiver
 * registered in init is unregistered in onCleared.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.service.APIException
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.DecryptedDocument
import br.com.nornelia.cliente.service.DocumentService
import br.com.nornelia.cliente.service.E2EV3CryptoService
import br.com.nornelia.cliente.service.EmptyResponse
import br.com.nornelia.cliente.service.NorneLiaMessagingService
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.util.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * ViewModel para a lista de documentos recebidos.
 * Após carregar a lista, decripta os nomes de arquivo usando
 * E2EV3CryptoService.decryptField.
 */
class InboxViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The services are built in a chain over one SecureStorage, and init passes that same storage
     * to the crypto service.
     */
    private val secureStorage = SecureStorage(application)
    private val apiService    = APIService(secureStorage)
    private val docService    = DocumentService(apiService)

    var documentos by mutableStateOf<List<Documento>>(emptyList())
        private set
    /** Mapa id → nome real descriptografado */
    var decryptedFilenames by mutableStateOf<Map<Int, String>>(emptyMap())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var currentPage by mutableStateOf(1)
        private set
    var totalPages by mutableStateOf(1)
        private set
    var competencia by mutableStateOf("")
        private set

    // Guard against concurrent loads.
    private var loadTask: Job? = null

    /**
     * A burst of pushes during a load collapses into that one load, because reload drops calls
     * while loadTask is active.
     */
    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("InboxVM", "Push received \u2192 reloading document list")
            reload()
        }
    }

    init {
        // This runs before the first reload below, which decrypts filenames.
        E2EV3CryptoService.initialize(secureStorage)
        // Locale.US keeps the year-month digits ASCII regardless of the device locale.
        val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
        competencia = sdf.format(Date())
        // Re-load when a push arrives
        LocalBroadcastManager.getInstance(application).registerReceiver(
            pushReceiver,
            IntentFilter(NorneLiaMessagingService.ACTION_PUSH_RECEIVED)
        )
        reload()
    }

    override fun onCleared() {
        super.onCleared()
        // Any failure to unregister is swallowed, so clearing the ViewModel does not throw.
        try { LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(pushReceiver) } catch (_: Exception) {}
    }

    /**
     * Starts a load unless one is already running; calls made while a load
     * is in flight are ignored.
     */
    fun reload() {
        // A finished or never-started job passes this check, so a new load begins.
        if (loadTask?.isActive == true) return   // already loading — ignore the duplicate
        loadTask = viewModelScope.launch {
            loadDocuments()
            loadTask = null
        }
    }

    suspend fun loadDocuments() {
        isLoading = true
        errorMessage = null
        try {
            val result = docService.listDocuments(
                page   = currentPage,
                limit  = 50
            )
            // A missing criadoEm sorts as an empty string, so those documents end up last. The
            // ordering compares strings, so it is chronological only if the timestamps sort
            // lexically.
            documentos = (result.documentos ?: emptyList()).sortedByDescending { it.criadoEm ?: "" }
            // This is ceiling division by the page size. For example, a total of 120 gives (120 +
            // 49) / 50 = 3 pages, while a total of 0 or null gives 1.
            totalPages = result.total?.let { t -> if (t > 0) (t + 49) / 50 else 1 } ?: 1

            // Descriptografa nomes dos documentos E2E
            val names = mutableMapOf<Int, String>()
            for (doc in documentos) {
                // Documents lacking any of these fields, or whose decryption returns null, get no
                // entry, so the UI must fall back to another name for them.
                if (doc.isE2EEncrypted && doc.encryptedFilenameB64 != null
                    && doc.filenameIvHex != null && doc.clienteId != null) {
                    val name = E2EV3CryptoService.decryptField(
                        doc.encryptedFilenameB64, doc.filenameIvHex, doc.clienteId
                    )
                    if (name != null) names[doc.id] = name
                }
            }
            // The whole map is replaced, so names from the previous page do not linger.
            decryptedFilenames = names
        } catch (e: APIException) {
            // API errors show their own message, while any other exception is wrapped in the
            // error_with_detail string.
            errorMessage = e.message
        } catch (e: Exception) {
            errorMessage = appString(getApplication(), R.string.error_with_detail, e.localizedMessage)
        }
        // This is reached after either catch, so the spinner clears on failure too.
        isLoading = false
    }

    fun confirmDocument(docId: Int) {
        viewModelScope.launch {
            try {
                docService.confirmDocument(docId)
                // Reloads the current page to reflect the confirmation. A failure in either call
                // shows the confirm error.
                loadDocuments()
            } catch (e: Exception) {
                errorMessage = appString(getApplication(), R.string.docdetail_error_confirm)
            }
        }
    }

    /**
     * Baixa e decripta um documento sob demanda e depois o marca como lido.
     */
    suspend fun downloadDocument(docId: Int): DecryptedDocument? {
        val decrypted = try {
            docService.downloadAndDecryptDocument(docId)
        } catch (e: Exception) {
            // On a download or decryption failure, the error is exposed and null is returned,
            // without marking the document read.
            errorMessage = e.localizedMessage
            return null
        }
        // Marca como lido após download bem-sucedido
        try {
            // Failures here are ignored, so a successful download is still returned.
            apiService.request("mark_read", "POST", mapOf("doc_id" to docId), responseType = EmptyResponse::class.java)
        } catch (_: Exception) {}
        return decrypted
    }

    fun clearError() { errorMessage = null }

    fun updateCompetencia(comp: String) {
        competencia = comp
        // Starts from the first page again, because the page count may differ for the new period.
        currentPage = 1
        viewModelScope.launch { loadDocuments() }
    }

    fun nextPage() {
        // Stops at the last page computed by the previous load.
        if (currentPage >= totalPages) return
        currentPage++
        viewModelScope.launch { loadDocuments() }
    }
}
