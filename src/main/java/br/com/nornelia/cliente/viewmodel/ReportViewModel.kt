/*
 * Holds the state behind a report screen. It builds its own storage, API and report services, then
 * exposes read-only flows for the chosen year, the ImpostoTipo list with the year total, a
 * filtered document list with its totals, and shared loading and error flags. Changing the year
 * reloads the impostos, while documents load only on request. Both loads write the same loading
 * and error flows.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.model.ImpostoTipo
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.ReportService
import br.com.nornelia.cliente.service.SecureStorage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Calendar

class ReportViewModel(application: Application) : AndroidViewModel(application) {
    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)
    private val reportService = ReportService(apiService)

    /**
     * Starts at the current year of the device's default calendar, so an unprompted loadImpostos
     * asks for this year.
     */
    private val _selectedYear = MutableStateFlow(Calendar.getInstance().get(Calendar.YEAR))
    val selectedYear: StateFlow<Int> = _selectedYear.asStateFlow()

    private val _impostoTipos = MutableStateFlow<List<ImpostoTipo>>(emptyList())
    val impostoTipos: StateFlow<List<ImpostoTipo>> = _impostoTipos.asStateFlow()

    private val _totalAno = MutableStateFlow(0.0)
    val totalAno: StateFlow<Double> = _totalAno.asStateFlow()

    private val _reportDocumentos = MutableStateFlow<List<Documento>>(emptyList())
    val reportDocumentos: StateFlow<List<Documento>> = _reportDocumentos.asStateFlow()

    /**
     * Stays null until a documents load writes it, so it is told apart from a real zero total.
     */
    private val _reportTotalValor = MutableStateFlow<Double?>(null)
    val reportTotalValor: StateFlow<Double?> = _reportTotalValor.asStateFlow()

    private val _reportTotalCount = MutableStateFlow(0)
    val reportTotalCount: StateFlow<Int> = _reportTotalCount.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Only the imposto load is kept for cancelling; loadDocumentos launches coroutines that are
     * not tracked.
     */
    private var impostosJob: Job? = null

    fun setYear(year: Int) {
        // Set before loading because the launched coroutine reads _selectedYear.value when it
        // runs.
        _selectedYear.value = year
        loadImpostos()
    }

    fun loadImpostos() {
        // A load still running for an earlier year is dropped, so its late answer can't replace
        // this one.
        impostosJob?.cancel()
        impostosJob = viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = reportService.getMeusImpostos(_selectedYear.value)
                _impostoTipos.value = response.tipos
                _totalAno.value = response.totalAno
            } catch (e: CancellationException) {
                // Rethrown so a cancel is not shown as an error; the cancelled job then skips the
                // isLoading reset and leaves the flag to the newer load.
                throw e
            } catch (e: Exception) {
                // A failure whose message is null leaves errorMessage null, the same as no error.
                _errorMessage.value = e.message
            }
            _isLoading.value = false
        }
    }

    fun loadDocumentos(docTipo: String? = null, periodoInicio: String? = null, periodoFim: String? = null) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = reportService.getMeusDocumentos(docTipo, periodoInicio, periodoFim)
                _reportDocumentos.value = response.documentos
                _reportTotalValor.value = response.totalValor
                _reportTotalCount.value = response.totalCount
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
            // With overlapping loads, whichever finishes first clears the shared flag.
            _isLoading.value = false
        }
    }
}
