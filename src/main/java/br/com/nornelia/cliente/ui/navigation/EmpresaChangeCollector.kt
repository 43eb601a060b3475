package br.com.nornelia.cliente.ui.navigation

import androidx.compose.runtime.MutableIntState
import br.com.nornelia.cliente.util.AktiveFirma
import br.com.nornelia.cliente.viewmodel.InboxViewModel

/**
 * Lädt die Inbox neu, wenn sich die aktive Firma seit dem letzten Laden geändert hat.
 */
internal class EmpresaChangeCollector(
    private val vm: InboxViewModel,
    private val geladeneFirma: MutableIntState,
) {
    suspend operator fun invoke() {
        val jetzt = AktiveFirma.empresaId
        // The new id is stored before reloading, so repeated calls for the same company reload
        // only once.
        if (jetzt != geladeneFirma.intValue) {
            geladeneFirma.intValue = jetzt
            vm.reload()
        }
    }
}
