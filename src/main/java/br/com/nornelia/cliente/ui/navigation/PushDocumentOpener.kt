package br.com.nornelia.cliente.ui.navigation

import androidx.compose.runtime.MutableState
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.util.PushRouter
import br.com.nornelia.cliente.viewmodel.InboxViewModel

/**
 * Öffnet das per Push gemeldete Dokument, sobald es in der Inbox-Liste geladen ist.
 */
internal class PushDocumentOpener(
    private val vm: InboxViewModel,
    private val oeffneDokument: (Documento) -> Unit,
    private val pushDocId: Int?,
    private val pushLadeversuche: MutableState<Int>,
) {
    suspend operator fun invoke() {
        val id = pushDocId ?: return
        // Erst einen aktuellen Listenabruf anstoßen.
        if (pushLadeversuche.value == 0) {
            // The first call for a push id only starts a reload; the list is checked on a later
            // call.
            pushLadeversuche.value = 1
            vm.reload()
            return
        }
        if (vm.isLoading) return // Abruf läuft — erst danach auswerten
        val doc = vm.documentos.firstOrNull { d -> d.id == id }
        if (doc != null) {
            // Consuming the push and resetting the counter stops later calls from opening the same
            // document again.
            PushRouter.consume()
            pushLadeversuche.value = 0
            oeffneDokument(doc)
        } else if (!vm.isLoading) {
            // Nicht gefunden → erneut abrufen; nach 2 erfolglosen Versuchen aufgeben.
            if (pushLadeversuche.value >= 2) {
                PushRouter.consume()
                pushLadeversuche.value = 0
            } else {
                // The counter goes 1 → 2: the first reload plus one retry, then the push is
                // dropped.
                pushLadeversuche.value = pushLadeversuche.value + 1
                vm.reload()
            }
        }
    }
}
