/*
 * Holds the state of a document archive screen for a company or a person. It builds a storage, API
 * and archive service chain once and loads completeness data and document lists. It groups the
 * documents by category and exposes each piece of state as a read-only StateFlow. Loads and
 * deletes run in viewModelScope. A separate job handle keeps only one document download and
 * decryption active at a time, and closeDocument resets that viewer state.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.nornelia.cliente.model.AcervoCategoriaGroup
import br.com.nornelia.cliente.model.AcervoCompleteness
import br.com.nornelia.cliente.model.AcervoDocumento
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.AcervoService
import br.com.nornelia.cliente.service.DecryptedDocument
import br.com.nornelia.cliente.service.SecureStorage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AcervoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One storage instance feeds the API service, which feeds the archive service, and every
     * network call in this class goes through acervoService.
     */
    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)
    private val acervoService = AcervoService(apiService)

    private val _completeness = MutableStateFlow<AcervoCompleteness?>(null)
    val completeness: StateFlow<AcervoCompleteness?> = _completeness.asStateFlow()

    private val _groups = MutableStateFlow<List<AcervoCategoriaGroup>>(emptyList())
    val groups: StateFlow<List<AcervoCategoriaGroup>> = _groups.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Document viewer state
    private val _openDoc = MutableStateFlow<DecryptedDocument?>(null)
    val openDoc: StateFlow<DecryptedDocument?> = _openDoc.asStateFlow()

    private val _isOpening = MutableStateFlow(false)
    val isOpening: StateFlow<Boolean> = _isOpening.asStateFlow()

    private val _openError = MutableStateFlow<String?>(null)
    val openError: StateFlow<String?> = _openError.asStateFlow()

    /**
     * Handle of the most recent openDocument coroutine. openDocument and closeDocument both cancel
     * it before changing the viewer state.
     */
    private var openJob: Job? = null

    fun openDocument(acervoDocId: Int) {
        // A load still running for an earlier document is dropped, so it can't replace this one.
        openJob?.cancel()
        openJob = viewModelScope.launch {
            _isOpening.value = true
            _openError.value = null
            // The previous document is cleared before the download, so the viewer shows nothing
            // stale while isOpening is true.
            _openDoc.value = null
            try {
                _openDoc.value = acervoService.downloadAndDecryptDocument(acervoDocId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown, not reported, so a superseded or closed load never
                // sets openError. The isOpening reset below is then skipped, and the caller that
                // cancelled sets it instead.
                throw e
            } catch (e: Exception) {
                _openError.value = e.message
            }
            _isOpening.value = false
        }
    }

    /**
     * Resets all viewer state at once, including isOpening, and drops a load still running, so
     * the viewer can be dismissed mid-load.
     */
    fun closeDocument() {
        openJob?.cancel()
        _openDoc.value = null
        _openError.value = null
        _isOpening.value = false
    }

    fun loadEmpresaAcervo(empresaId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                // Completeness is fetched first. If it throws, the document list is not requested
                // and groups keep their previous value.
                _completeness.value = acervoService.getEmpresaCompleteness(empresaId)
                val docs = acervoService.getEmpresaDocuments(empresaId)
                _groups.value = groupByCategory(docs)
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
            // This is reached after both success and a caught failure, so the loading flag is
            // cleared either way.
            _isLoading.value = false
        }
    }

    fun loadPessoaDocs(usuarioId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val docs = acervoService.getPessoaDocuments(usuarioId)
                _groups.value = groupByCategory(docs)
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
            _isLoading.value = false
        }
    }

    fun deletePessoaDoc(acervoDocId: Int, usuarioId: Int) {
        viewModelScope.launch {
            try {
                acervoService.deletePessoaDocument(acervoDocId)
                // This reload launches its own coroutine, so the delete coroutine does not wait
                // for it. Any reload failure is reported through errorMessage by loadPessoaDocs.
                loadPessoaDocs(usuarioId)
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    private fun groupByCategory(docs: List<AcervoDocumento>): List<AcervoCategoriaGroup> {
        // groupBy keeps the order in which category codes first appear and keeps each document's
        // order inside its group. For example, codes A, B, A give group A with two documents, then
        // group B with one. An empty list gives no groups. Name and icon come from the group's
        // first document, and a null icon becomes "folder".
        return docs.groupBy { it.categoriaCodigo }.map { (codigo, groupDocs) ->
            AcervoCategoriaGroup(
                codigo = codigo,
                nome   = groupDocs.first().categoriaNome,
                icon   = groupDocs.first().categoriaIcon ?: "folder",
                documentos = groupDocs
            )
        }
    }
}
