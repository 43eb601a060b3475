/*
 * Holds Compose state for a paged document history filtered by competence month and direction.
 * loadDocuments sends the current filters and page to DocumentService, stores the returned
 * documents and derives totalPages from the response's total and limit. Changing either filter
 * resets to page 1 before reloading. Failures set errorMessage, either from the API exception or
 * from a localized generic string.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.config.AppConstants
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.service.APIException
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.DocumentService
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.util.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class HistoricoViewModel(application: Application) : AndroidViewModel(application) {

    var documentos by mutableStateOf<List<Documento>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var selectedCompetencia by mutableStateOf("")
        private set
    var selectedDirecao by mutableStateOf<String?>(null)
        private set
    var currentPage by mutableStateOf(1)
        private set
    var totalPages by mutableStateOf(1)
        private set

    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)
    private val docService = DocumentService(apiService)

    init {
        // Locale.US keeps the digits of the year-month string ASCII whatever the device locale is.
        val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
        selectedCompetencia = sdf.format(Date())
    }

    fun loadDocuments() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                val response = docService.listDocuments(
                    competencia = selectedCompetencia,
                    direcao = selectedDirecao,
                    page = currentPage
                )
                documentos = response.documentos ?: emptyList()
                val total = response.total ?: 0
                // A missing limit falls back to AppConstants.PAGE_SIZE.
                val limit = response.limit ?: AppConstants.PAGE_SIZE
                // Ceiling division: total 45 with limit 20 gives (45 + 19) / 20 = 3 pages, and a
                // missing or zero total still yields one page.
                totalPages = if (total > 0) (total + limit - 1) / limit else 1
            } catch (e: APIException) {
                errorMessage = e.message
            } catch (e: Exception) {
                errorMessage = appString(getApplication(), R.string.historico_error_loading)
            }
            // Sits after the try so the flag clears on success and on every caught error.
            isLoading = false
        }
    }

    fun setCompetencia(comp: String) {
        selectedCompetencia = comp
        // Page resets before the reload so the new filter starts at its first page.
        currentPage = 1
        loadDocuments()
    }

    fun setDirecao(dir: String?) {
        // A null direction is passed through to listDocuments as is.
        selectedDirecao = dir
        currentPage = 1
        loadDocuments()
    }
}
