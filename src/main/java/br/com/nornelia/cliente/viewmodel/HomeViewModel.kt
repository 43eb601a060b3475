package br.com.nornelia.cliente.viewmodel

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.SecureStorage

import kotlinx.coroutines.launch

/** What the main shell shows beside the tabs: the active company's open requests. */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val apiService = APIService(SecureStorage(application))

    /** Open requests of the active company, the Pendências badge. */
    var anforderungenOffen by mutableIntStateOf(0)
        private set

    fun refresh() {
        viewModelScope.launch {
            // A failed count keeps the last one shown.
            runCatching { apiService.request<BadgeZaehler>("anf_offen_count", "GET") }
                .onSuccess { anforderungenOffen = it.openPendencias ?: 0 }
        }
    }
}
