/*
 * Fetches the document type list from the API, groups it by category and publishes the result as a
 * StateFlow of DocTiposUiState. loadTipos and refresh send the same request in viewModelScope and
 * differ only in which flag they raise while it runs. A success replaces the whole state, while a
 * failure keeps the earlier groups and sets an error text, which clearError removes.
 */
package br.com.nornelia.cliente.ui.doctypes

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.DocTiposResponse
import br.com.nornelia.cliente.service.APIException
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.util.appString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DocTiposViewModel(application: Application) : AndroidViewModel(application) {

    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)

    private val _uiState = MutableStateFlow(DocTiposUiState())
    val uiState: StateFlow<DocTiposUiState> = _uiState.asStateFlow()

    /**
     * The first load starts when the ViewModel is created, so the screen needs no explicit call.
     */
    init {
        loadTipos()
    }

    fun loadTipos() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                val tipos = apiService.request("doc_tipos_list", "GET", responseType = DocTiposResponse::class.java).tipos
                // Types with a null categoria go under the localized "other" label. toSortedMap
                // orders keys by String order, so keys "Fiscal" and "Contratos" come out as
                // Contratos, then Fiscal.
                val grouped = tipos
                    .groupBy { it.categoria ?: appString(getApplication(), R.string.doctype_category_other) }
                    .toSortedMap()
                // This is a new state rather than a copy, so isRefreshing and any earlier error
                // are reset as well.
                _uiState.value = DocTiposUiState(
                    groupedTipos = grouped,
                    isLoading = false
                )
            } catch (e: APIException) {
                Log.e("DocTiposVM", "API error: ${e.message}", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.message
                )
            } catch (e: Exception) {
                // Errors other than APIException are wrapped in a localized message that embeds
                // localizedMessage.
                Log.e("DocTiposVM", "Error loading tipos: ${e.message}", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = appString(getApplication(), R.string.doctypes_error_loading, e.localizedMessage)
                )
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Only isRefreshing is raised, so the groups already shown stay visible during the
            // request.
            _uiState.value = _uiState.value.copy(isRefreshing = true, errorMessage = null)
            try {
                val tipos = apiService.request("doc_tipos_list", "GET", responseType = DocTiposResponse::class.java).tipos
                val grouped = tipos
                    .groupBy { it.categoria ?: appString(getApplication(), R.string.doctype_category_other) }
                    .toSortedMap()
                _uiState.value = DocTiposUiState(
                    groupedTipos = grouped,
                    isLoading = false,
                    isRefreshing = false
                )
            } catch (e: APIException) {
                // On failure the earlier groups remain and only the flag and the error change.
                _uiState.value = _uiState.value.copy(
                    isRefreshing = false,
                    errorMessage = e.message
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isRefreshing = false,
                    errorMessage = appString(getApplication(), R.string.doctypes_error_loading, e.localizedMessage)
                )
            }
        }
    }

    /**
     * Data and flags are left as they are; only the error text becomes null.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
}
