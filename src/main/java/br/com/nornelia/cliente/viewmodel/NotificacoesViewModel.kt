/*
 * Keeps three on/off notification settings as Compose state, fills them from the server once at
 * construction and sends all three back after any toggle. Until load finishes, every flag reads
 * true and loaded is false. Each aplicar method sets its flag locally before save posts the whole
 * set as "1"/"0" strings. Errors in both directions are swallowed, so the screen keeps its current
 * values.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.SecureStorage

import kotlinx.coroutines.launch

class NotificacoesViewModel(application: Application) : AndroidViewModel(application) {

    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)

    var newDocument by mutableStateOf(true)
        private set
    var docStatus by mutableStateOf(true)
        private set
    var guia by mutableStateOf(true)
        private set
    var loaded by mutableStateOf(false)
        private set

    init { load() }

    // null e tratado como ativo (default)
    private fun isEnabledValue(v: String?): Boolean = v == null || v == "1"

    private fun load() {
        viewModelScope.launch {
            try {
                val p = apiService.request("notif_settings", "GET", responseType = NotifPrefsResponse::class.java)
                newDocument = isEnabledValue(p.newDocument)
                docStatus = isEnabledValue(p.docStatus)
                guia = isEnabledValue(p.guia)
            } catch (_: Exception) { /* valores atuais permanecem */ }
            // This sits outside the try, so loaded becomes true even when the request fails and
            // the flags keep their defaults.
            loaded = true
        }
    }

    fun aplicarNewDocument(v: Boolean) { newDocument = v; save() }
    fun aplicarDocStatus(v: Boolean) { docStatus = v; save() }
    fun aplicarGuia(v: Boolean) { guia = v; save() }

    private fun save() {
        viewModelScope.launch {
            try {
                // All three flags go in every request, not just the one that changed, so the
                // server gets the full current state.
                val body = mapOf(
                    "new_document" to if (newDocument) "1" else "0",
                    "doc_status" to if (docStatus) "1" else "0",
                    "guia" to if (guia) "1" else "0"
                )
                apiService.request("notif_settings", "POST", body, responseType = Any::class.java)
            } catch (_: Exception) { }
        }
    }
}
