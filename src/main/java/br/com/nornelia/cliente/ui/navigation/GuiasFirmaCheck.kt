package br.com.nornelia.cliente.ui.navigation

import androidx.compose.runtime.MutableIntState
import br.com.nornelia.cliente.util.AktiveFirma
import br.com.nornelia.cliente.viewmodel.GuiasViewModel

/** Firma prüfen: lädt Guias neu, sobald sich die aktive Empresa geändert hat. */
internal suspend fun guiasFirmaCheck(vm: GuiasViewModel, geladeneFirma: MutableIntState) {
    val jetzt = AktiveFirma.empresaId
    // Stores the new id before loading, so a repeated check for the same firm does nothing.
    if (jetzt != geladeneFirma.intValue) {
        geladeneFirma.intValue = jetzt
        vm.load()
    }
}
