/*
 * Holds the list of companies fetched from the "empresas_list" endpoint and the currently selected
 * company, exposing both as read-only StateFlows. load() fetches on the view-model scope, replaces
 * the list and picks its first entry only while nothing is selected, so a reload keeps an earlier
 * choice. On a failed fetch the error is only logged and both flows keep their values.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.nornelia.cliente.model.Empresa
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.SecureStorage
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * An absent or null "empresas" value is turned into an empty list by load().
 */
private data class EmpresasResponse(@SerializedName("empresas") val empresas: List<Empresa>? = null)

class EmpresaManager(application: Application) : AndroidViewModel(application) {
    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)

    private val _empresas = MutableStateFlow<List<Empresa>>(emptyList())
    val empresas: StateFlow<List<Empresa>> = _empresas.asStateFlow()

    private val _selected = MutableStateFlow<Empresa?>(null)
    val selected: StateFlow<Empresa?> = _selected.asStateFlow()

    /**
     * Falls back from the selection to the stored session's clienteId, then to 0; with no
     * selection and a session clienteId of 42 the result is 42.
     */
    val selectedEmpresaId: Int
        get() = _selected.value?.empresaId ?: secureStorage.getSession()?.clienteId ?: 0

    /**
     * False for both an empty and a single-company list.
     */
    val hasMultiple: Boolean
        get() = _empresas.value.size > 1

    fun load() {
        viewModelScope.launch {
            try {
                val response = apiService.request(
                    "empresas_list",
                    "GET",
                    responseType = EmpresasResponse::class.java
                )
                _empresas.value = response.empresas ?: emptyList()
                // An empty list leaves the selection null, since firstOrNull returns null.
                if (_selected.value == null) {
                    _selected.value = _empresas.value.firstOrNull()
                }
            } catch (e: Exception) {
                Log.e("EmpresaManager", "Load error: ${e.message}")
            }
        }
    }

    fun select(empresa: Empresa) {
        _selected.value = empresa
    }
}
