/*
 * Holds the Compose state for a screen where pending company data is confirmed. It reads
 * dados_para_confirmar and keeps the companies whose dadosConfirmados is null or 0 in pendentes.
 * carregar loads all of those once, while abrir narrows the list to one company and stores a
 * callback. confirmar posts one entry per pending company to dados_confirmar and then runs that
 * callback.
 */
package br.com.nornelia.cliente.ui.settings

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.SecureStorage
import kotlinx.coroutines.launch

class DadosConfirmarViewModel(application: Application) : AndroidViewModel(application) {
    private val apiService = APIService(SecureStorage(application))

    var pendentes by mutableStateOf<List<EmpresaAConfirmar>>(emptyList())
        private set
    var enviando by mutableStateOf(false)
        private set
    var fehler by mutableStateOf<String?>(null)
        private set
    /**
     * Set before the request starts, so every later carregar call returns at once.
     */
    private var geladen = false
    private var aoConcluir: () -> Unit = {}

    /** Carrega as empresas com dados pendentes de confirmação (apenas na primeira chamada). */
    fun carregar() {
        if (geladen) return
        geladen = true
        viewModelScope.launch {
            try {
                val r = apiService.request("dados_para_confirmar", "GET", responseType = DadosParaConfirmar::class.java)
                pendentes = r.empresas.filter { (it.dadosConfirmados ?: 0) == 0 }
            } catch (e: Exception) { }
        }
    }

    /**
     * Clears the pending list locally, without any request.
     */
    fun depois() { pendentes = emptyList() }

    /** Carrega a empresa indicada, se pendente, e guarda o callback a executar após a confirmação. */
    fun abrir(empresaId: Int, danach: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val r = apiService.request("dados_para_confirmar", "GET", responseType = DadosParaConfirmar::class.java)
                pendentes = r.empresas.filter { it.empresaId == empresaId && (it.dadosConfirmados ?: 0) == 0 }
                // Stored only after a successful fetch, so if the fetch fails the previous
                // callback stays.
                aoConcluir = danach
            } catch (e: Exception) {
                fehler = e.localizedMessage
            }
        }
    }

    fun confirmar(formulare: Map<Int, Map<String, String>>) {
        viewModelScope.launch {
            enviando = true
            fehler = null
            try {
                // Example: with companies 3 and 7 pending and forms only for 3, this sends
                // [{empresa_id=3, trimmed fields}, {empresa_id=7}]. Forms for companies that are
                // not pending are dropped.
                val lista = pendentes.map { emp ->
                    val campos = formulare[emp.empresaId] ?: emptyMap()
                    buildMap<String, Any> {
                        put("empresa_id", emp.empresaId)
                        // These entries are added after empresa_id, so a form field named
                        // empresa_id would replace it.
                        campos.forEach { (k, v) -> put(k, v.trim()) }
                    }
                }
                apiService.request("dados_confirmar", "POST", body = mapOf("empresas" to lista), responseType = Any::class.java)
                pendentes = emptyList()
                // Runs only if the POST did not throw.
                aoConcluir()
            } catch (e: Exception) {
                fehler = e.localizedMessage
            } finally {
                enviando = false
            }
        }
    }
}
