/*
 * Triggers a pendencias reload only when AktiveFirma's empresaId differs from the id last loaded.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.runtime.MutableIntState

import br.com.nornelia.cliente.util.AktiveFirma
import br.com.nornelia.cliente.viewmodel.PendenciasViewModel

fun loadPendenciasOnFirmaChange(vm: PendenciasViewModel, geladeneFirma: MutableIntState) {
    val jetzt = AktiveFirma.empresaId
    if (jetzt != geladeneFirma.intValue) {
        // Recorded before loading, so a repeat call with the same firm skips the reload.
        geladeneFirma.intValue = jetzt
        vm.loadPendencias()
    }
}
