package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.ui.inbox.InboxScreen
import br.com.nornelia.cliente.util.AktiveFirma
import br.com.nornelia.cliente.util.PushRouter
import br.com.nornelia.cliente.viewmodel.InboxViewModel

/**
 * Contenido de la pestaña Inbox.
 *
 * PushRouter:
 *   - Aquí observamos el DocumentoId pendiente y navegamos al doc cuando
 *     la lista ya está cargada.
 */
internal class InboxTabContent(
    private val tabNavController: NavHostController,
    private val selectedDoc: MutableState<Documento?>,
    private val docData: MutableState<ByteArray?>,
    private val docMimeType: MutableState<String?>,
    private val docFilename: MutableState<String?>,
    private val docError: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel() returns the instance held by the current ViewModelStoreOwner, so
        // recompositions reuse it.
        val vm: InboxViewModel = viewModel()

        // Empresa para la que se cargó la lista
        val geladeneFirma = remember { mutableIntStateOf(AktiveFirma.empresaId) }
        val aktuelleFirma = AktiveFirma.empresaId
        // Keyed on the company id read here; when it changes on recomposition the running load is
        // cancelled and EmpresaChangeCollector runs again.
        LaunchedEffect(aktuelleFirma) {
            EmpresaChangeCollector(vm, geladeneFirma)()
        }

        // Auto-reload al volver al foreground
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the owner so the observer moves with it; onDispose removes it so it is never
        // registered twice.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    vm.reload()
                }
            }
            // If the owner is already resumed, adding the observer delivers ON_RESUME, so reload
            // also runs at first composition.
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        val navigateToDocDetail: (Documento) -> Unit = remember(tabNavController) {
            { doc ->
                // Limpiar blob anterior y declarar selección nueva antes de navegar
                selectedDoc.value = doc
                // Cleared before navigating so the detail screen never pairs the new selection
                // with the previous blob, type, name or error.
                docData.value = null
                docMimeType.value = null
                docFilename.value = null
                docError.value = null
                tabNavController.navigate("doc_detail")
            }
        }

        // ── Navegación por Push ─────────────────────────────────────────────
        // PushRouter emite un DocumentoId pendiente. Lo consumimos cuando la
        // lista ya cargó. Se abre con "navigateToDocDetail", igual que al
        // pulsar en la lista manualmente.
        val pendingPushDocId by PushRouter.pending.collectAsState()
        // Remembered outside the effect so the count survives each relaunch below.
        val pushAttempts = remember { mutableStateOf(0) }
        // Relaunched, cancelling any run in progress, whenever the pending id, the list or the
        // loading flag changes.
        LaunchedEffect(pendingPushDocId, vm.documentos, vm.isLoading) {
            PushDocumentOpener(vm, navigateToDocDetail, pendingPushDocId, pushAttempts)()
        }

        InboxScreen(
            documentos = vm.documentos,
            decryptedFilenames = vm.decryptedFilenames,
            isLoading = vm.isLoading,
            errorMessage = vm.errorMessage,
            onReload = remember(vm) { { vm.reload() } },
            onDocumentoClick = navigateToDocDetail,
            onClearError = remember(vm) { { vm.clearError() } },
        )
    }
}
