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
import br.com.nornelia.cliente.model.Guia
import br.com.nornelia.cliente.service.APIException
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.DocTipoCache
import br.com.nornelia.cliente.service.DocumentService
import br.com.nornelia.cliente.service.GuiaService
import br.com.nornelia.cliente.service.NorneLiaMessagingService
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.util.appString
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Monatliche Zahlscheine mit Fälligkeit. [zahlungMelden] meldet den
 * Zahlungseingang und lädt (optional) den Beleg als verschlüsseltes
 * Dokument hoch.
 */
class GuiasViewModel(application: Application) : AndroidViewModel(application) {
    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)
    private val guiaService = GuiaService(apiService)
    private val documentService = DocumentService(apiService)

    /** Lädt die Liste neu, sobald eine Push-Nachricht eintrifft. */
    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Every push starts another load, which replaces one still running.
            load()
        }
    }

    var guias by mutableStateOf<List<Guia>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    /** true während [zahlungMelden] läuft. */
    var laeuftMeldung by mutableStateOf(false)
        private set

    /** Der gerade angezeigte Monat als "YYYY-MM". */
    var competencia by mutableStateOf(aktuelleKompetenz())
        private set

    private var ladeJob: Job? = null

    fun clearError() { errorMessage = null }

    /** Noch nicht als bezahlt gemeldet. */
    val offene: List<Guia> get() = guias.filter { !it.istBezahlt }

    val anzahlOffen: Int get() = offene.size

    /** Summe der offenen Beträge; null, wenn einer keinen Betrag hat. */
    val summeOffen: Double?
        get() = offene.map { it.valor }
            .takeIf { list -> list.none { it == null } }
            ?.filterNotNull()
            ?.sum()

    /** Monatsname und Jahr, erster Buchstabe groß. */
    val monatsTitel: String
        get() {
            val teile = competencia.split("-")
            // A malformed value is shown as it stands.
            if (teile.size != 2) return competencia
            val jahr = teile[0].toIntOrNull() ?: return competencia
            val monat = teile[1].toIntOrNull() ?: return competencia
            val kalender = Calendar.getInstance().apply {
                set(Calendar.YEAR, jahr)
                set(Calendar.MONTH, monat - 1)
                set(Calendar.DAY_OF_MONTH, 1)
            }
            // "LLLL" is the standalone month name in the device language.
            return SimpleDateFormat("LLLL yyyy", Locale.getDefault())
                .format(kalender.time)
                .replaceFirstChar { it.uppercase() }
        }

    init {
        LocalBroadcastManager.getInstance(application)
            .registerReceiver(pushReceiver, IntentFilter(NorneLiaMessagingService.ACTION_PUSH_RECEIVED))
        load()
    }

    override fun onCleared() {
        super.onCleared()
        try {
            // The receiver is registered through the application instance, which outlives this
            // ViewModel. It has to be removed here.
            LocalBroadcastManager.getInstance(getApplication<Application>()).unregisterReceiver(pushReceiver)
        } catch (e: Exception) {
        }
    }

    /** [schritt] = -1 für vorherigen, 1 für nächsten Monat. */
    fun monatWechseln(schritt: Int) {
        val teile = competencia.split("-")
        // A malformed value is left unchanged and nothing is reloaded.
        if (teile.size != 2) return
        val jahr = teile[0].toIntOrNull() ?: return
        val monat = teile[1].toIntOrNull() ?: return

        val kompetenz = Calendar.getInstance().apply {
            set(Calendar.YEAR, jahr)
            set(Calendar.MONTH, monat - 1 + schritt)
            set(Calendar.DAY_OF_MONTH, 1)
        }
        // Locale.US gives ASCII digits, so the value still splits and parses back in monatWechseln
        // and monatsTitel.
        competencia = SimpleDateFormat("yyyy-MM", Locale.US).format(kompetenz.time)
        load()
    }

    fun load() {
        // A load still running is dropped: its late answer may be for another month.
        ladeJob?.cancel()
        ladeJob = viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                val liste = guiaService.listGuias(competencia)
                // Offene oben, von der ältesten Fälligkeit an; bezahlte darunter.
                guias = liste.sortedWith(
                    compareBy<Guia> { it.istBezahlt }.thenBy { it.dataVencimento ?: "" }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: APIException) {
                errorMessage = e.message
            } catch (e: Exception) {
                errorMessage = appString(getApplication(), R.string.error_with_detail, e.localizedMessage ?: "")
            }
            // This is also reached after a caught error, so the spinner stops with the last load.
            isLoading = false
        }
    }

    // ── Pago realizado ────────────────────────────────────────────────────

    /**
     * Meldet die Zahlung. Wenn [beleg] geliefert wird, wird er zuerst
     * als verschlüsseltes Dokument hochgeladen und seine `doc_id` an die
     * Meldung gehängt. Ohne Beleg wird nur die Zahlung gemeldet.
     *
     * <code>beleg</code> ist <code>(Dateiinhalt, Dateiname, MIME-Typ)</code>.
     */
    fun zahlungMelden(
        guia: Guia,
        beleg: Triple<ByteArray, String, String>?,
        beiErfolg: () -> Unit
    ) {
        viewModelScope.launch {
            laeuftMeldung = true
            errorMessage = null
            try {
                var docId: Int? = null
                if (beleg != null) {
                    val empresaId = guia.empresaId ?: secureStorage.getSession()?.clienteId
                        ?: throw APIException(0, "empresa_id")
                    val docTipoCache = DocTipoCache(apiService)
                    // Fallback order: the first code, then the second, then any type at all.
                    val docTipo = docTipoCache.findByCodigo("comprovante_pagamento")
                        ?: docTipoCache.findByCodigo("comprovante_pgto")
                        ?: docTipoCache.getAll().firstOrNull()
                        ?: throw APIException(0, "doc_tipo")
                    // This local shadows the property. It takes the first seven characters of the
                    // due date, so "YYYY-MM-DD" becomes "YYYY-MM". Without a due date it falls
                    // back to the displayed month.
                    val competencia = (guia.dataVencimento ?: competencia).take(7)
                    val descricao = "Comprovante ${guia.tipo ?: ""}"
                    val ergebnis = documentService.uploadE2EDocument(
                        fileData = beleg.first,
                        fileName = beleg.second,
                        mimeType = beleg.third,
                        competencia = competencia,
                        docTipoId = docTipo.id,
                        empresaId = empresaId,
                        observacao = descricao
                    )
                    docId = ergebnis.docId
                }
                // The payment is only reported once the upload has returned a docId. A failed
                // upload skips this step.
                guiaService.markPaid(guia.id, docId)
                // load() starts its own coroutine, so beiErfolg runs before the new list arrives.
                load()
                beiErfolg()
            } catch (e: APIException) {
                errorMessage = e.message
            } catch (e: Exception) {
                errorMessage = appString(getApplication(), R.string.error_with_detail, e.localizedMessage ?: "")
            }
            laeuftMeldung = false
        }
    }

    companion object {
        private fun aktuelleKompetenz(): String =
            SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
    }
}
