package br.com.nornelia.cliente.service

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Hält fest, für welche Firmen laut Cache kein Gruppenschlüssel vorliegt.
 */
object SchluesselStatus {
    /**
     * Compose state, so readers recompose when the set changes.
     */
    var offen by mutableStateOf<Set<Int>>(emptySet())
        private set
    var prueftGerade by mutableStateOf(false)
        private set

    /** Ist kein Gruppenschlüssel vorhanden? (true/false nur nach einer Prüfung) */
    fun istOffen(empresaId: Int): Boolean = empresaId > 0 && empresaId in offen

    /** Prüft für die angegebenen Firmen, ob der Cache einen Schlüssel hat. */
    suspend fun pruefen(context: Context, empresaIds: Collection<Int>) {
        val relevante = empresaIds.filter { it > 0 }.toSet()
        // A call during a running check returns without checking anything.
        if (relevante.isEmpty() || prueftGerade) return
        prueftGerade = true
        try {
            val applicationCtx = context.applicationContext
            val api = APIService(SecureStorage(applicationCtx))
            // If the loader returns null, the status stays unchanged; finally still clears the
            // flag.
            val cachVoll = GruppenschluesselLader.lade(api) ?: return
            // Geprüfte Firmen ersetzen ihren bisherigen Status; offen sind
            // davon nur die, für die der Cache keinen Schlüssel liefert.
            offen = (offen - relevante) + (relevante - cachVoll)
        } finally {
            prueftGerade = false
        }
    }

    /** Setzt den Status zurück, damit neu geprüft wird. */
    fun zuruecksetzen() {
        // Only clears the set; a running check is not stopped.
        offen = emptySet()
    }
}
