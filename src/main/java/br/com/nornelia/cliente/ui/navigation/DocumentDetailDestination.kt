package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.ui.documents.DocumentDetailScreen
import br.com.nornelia.cliente.viewmodel.InboxViewModel
import br.com.nornelia.cliente.viewmodel.SettingsViewModel

import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun AnimatedContentScope.DocumentDetailDestination(
    settingsViewModel: SettingsViewModel,
    tabNavController: NavHostController,
    selectedDoc: MutableState<Documento?>,
    docData: MutableState<ByteArray?>,
    docMimeType: MutableState<String?>,
    docFilename: MutableState<String?>,
    docLoading: MutableState<Boolean>,
    docError: MutableState<String?>,
    backStackEntry: NavBackStackEntry
) {
    // The inbox's own ViewModel, held by the Inbox entry (the tab graph's start, so always below
    // doc_detail): a confirmation reloads the list the inbox shows, and no second list is loaded.
    val inboxEntry = remember(backStackEntry) { tabNavController.getBackStackEntry(MainTab.Inbox.route) }
    val entriesViewModel: InboxViewModel = viewModel(viewModelStoreOwner = inboxEntry)
    // Bound to this screen, so a download still running when it leaves is cancelled.
    val scope = rememberCoroutineScope()

    // Prefer the list's current copy of the selected document, matched by id, so later changes
    // such as a confirmation show up. Fall back to the selected snapshot when the list lacks it.
    val doc = selectedDoc.value?.let { selected ->
        entriesViewModel.documentos.firstOrNull { it.id == selected.id } ?: selected
    }

    // Detailansicht anzeigen, wenn ein Dokument ausgewählt wurde
    if (doc != null) {
        val documentCache = settingsViewModel.documentCacheService
        // Reading the state values here makes the screen recompose when the loader writes them.
        val data = docData.value
        val mimeType = docMimeType.value
        val filename = docFilename.value
        val loading = docLoading.value
        val error = docError.value

        // Keyed on doc so the lambda always confirms the id currently shown.
        val confirmDocument: () -> Unit = remember(entriesViewModel, doc) { { entriesViewModel.confirmDocument(doc.id) } }
        val requestDocument: () -> Unit = remember(documentCache, doc, entriesViewModel) {
            {
                docLoading.value = true
                docError.value = null
                // The composition's scope runs on the main thread, so the state writes below happen
                // there.
                scope.launch {
                    val cached = documentCache.getCached(doc.id)
                    val metadataMime = doc.arquivoMime
                    // Cached bytes are shown only when the metadata gives a MIME type. Loading is
                    // cleared early so they appear while the download continues.
                    if (cached != null && metadataMime != null) {
                        docData.value = cached
                        docMimeType.value = metadataMime
                        docLoading.value = false
                    }

                    // The download always runs, even after a cache hit. On success it replaces the
                    // shown bytes and refreshes the cache.
                    val freshDocument = entriesViewModel.downloadDocument(doc.id)
                    // Left, or another document opened meanwhile: the shared state is no longer
                    // this download's.
                    if (!isActive || selectedDoc.value?.id != doc.id) return@launch
                    if (freshDocument != null) {
                        docData.value = freshDocument.data
                        docMimeType.value = freshDocument.mimeType
                        docFilename.value = freshDocument.filename
                            ?.takeIf { it.isNotBlank() }
                        documentCache.cache(doc.id, freshDocument.data)
                    } else if (docData.value == null) {
                        docError.value = entriesViewModel.errorMessage ?: "Erro ao carregar documento"
                    }
                    docLoading.value = false
                }
            }
        }

        DocumentDetailScreen(
            doc = doc,
            docData = data,
            mimeType = mimeType,
            filename = filename,
            isLoading = loading,
            error = error,
            onBack = remember(tabNavController) {
                { tabNavController.popBackStack() }
            },
            onConfirm = confirmDocument,
            onRequestDocument = requestDocument
        )
    }
}
