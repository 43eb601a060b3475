/*
 * Keeps a screen's open and completed requests as Compose state, fetched through APIService.
 * loadPendencias loads the open list first and then the completed list for the selected month
 * through ladeErledigte. A push broadcast also triggers loadPendencias. Calls made while a load is
 * running do not start a second job; they mark the running loop to repeat once. Changing the month
 * reloads only the completed list and drops any answer for a month that is no longer selected.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Anforderung
import br.com.nornelia.cliente.service.APIException
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.NorneLiaMessagingService
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.util.appString
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PendenciasViewModel(application: Application) : AndroidViewModel(application) {

    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)
    var offene by mutableStateOf<List<Anforderung>>(emptyList())
        private set
    var erledigte by mutableStateOf<List<Anforderung>>(emptyList())
        private set
    /**
     * Epoch millis of day 1 of the current month, keeping the current time of day; monatWechseln
     * moves it and ladeErledigte reads it.
     */
    var monat by mutableStateOf(
        Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
    )
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    private var ladeTask: Job? = null
    /**
     * Set when a load is requested while one is running; the do-while in loadPendencias reads it
     * to run one more pass.
     */
    private var nochmal = false

    // Atualiza a lista sempre que chega uma notificacao push.
    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadPendencias()
        }
    }

    // Apenas as minhas pendencias
    val meineOffenen: List<Anforderung> get() = offene.filter { it.istVonMir }.sortedBy { it.diasRestantes ?: 999 }

    // Apenas as da empresa
    val kanzleiOffen: List<Anforderung> get() = offene.filter { !it.istVonMir }

    // Texto exibido no seletor de competencia
    val monatAnzeige: String get() = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(monat)

    /**
     * The receiver is registered before the first load, so a push that arrives during that load
     * queues another pass.
     */
    init {
        LocalBroadcastManager.getInstance(application)
            .registerReceiver(pushReceiver, IntentFilter(NorneLiaMessagingService.ACTION_PUSH_RECEIVED))
        loadPendencias()
    }

    override fun onCleared() {
        super.onCleared()
        try {
            // Removes the receiver registered in init, so pushes stop triggering loads once the
            // ViewModel is cleared.
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(pushReceiver)
        } catch (_: Exception) { }
    }

    fun clearError() {
        errorMessage = null
    }

    // Carrega as pendencias abertas e, em seguida, as concluidas da competencia atual.
    fun loadPendencias() {
        // For example, three calls during one running pass all just set nochmal, so they produce
        // exactly one extra pass.
        if (ladeTask?.isActive == true) { nochmal = true; return }
        ladeTask = viewModelScope.launch {
            do {
                // The flag is reset before the request, so only calls made during this pass cause
                // a repeat.
                nochmal = false
                isLoading = true
                errorMessage = null
                try {
                    val path = "anf_monat_list"
                    val query = mapOf("situacao" to "aberto")
                    val response = apiService.request(action = path, method = "GET", queryParams = query, responseType = Array<Anforderung>::class.java)
                    offene = response.toList()
                    // ladeErledigte catches its own failures, so errorMessage reports only a
                    // failure of the open-list request.
                    ladeErledigte()
                } catch (e: APIException) {
                    errorMessage = e.message
                } catch (e: Exception) {
                    errorMessage = getApplication<Application>().appString(R.string.error_with_detail, e.localizedMessage)
                }
                // Cleared after each pass; if nochmal repeats the loop, it is set to true again at
                // the start of the next pass.
                isLoading = false
            } while (nochmal)
        }
    }

    // Troca a competencia exibida e recarrega apenas as concluidas.
    fun monatWechseln(schritt: Int) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = monat
        // Calendar carries the year, so going back one month from January gives December of the
        // previous year.
        calendar.add(Calendar.MONTH, schritt)
        monat = calendar.timeInMillis
        // Runs outside ladeTask and can overlap a load; the month check in ladeErledigte drops
        // stale answers.
        viewModelScope.launch { ladeErledigte() }
    }

    private suspend fun ladeErledigte() {
        // The month asked for: an answer that arrives after the month changed again is dropped.
        val gefragt = monat
        try {
            val format = SimpleDateFormat("yyyy-MM", Locale.US)
            val path = "anf_monat_list"
            // Locale.US keeps the year-month digits in ASCII whatever the device locale is.
            val query = mapOf("competencia" to format.format(gefragt))
            val response = apiService.request(action = path, method = "GET", queryParams = query, responseType = Array<Anforderung>::class.java)
            // Only items marked istErledigt are kept from the month's response.
            if (monat == gefragt) erledigte = response.filter { it.istErledigt }
        } catch (_: Exception) { if (monat == gefragt) erledigte = emptyList() }
    }
}
