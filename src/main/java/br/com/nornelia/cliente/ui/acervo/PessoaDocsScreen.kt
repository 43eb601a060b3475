/*
 * Lists the user's personal documents from AcervoViewModel's flows, reusing the shared list
 * helpers from the company screen. Opening a document sets a local flag that swaps the whole
 * screen for the viewer. Deleting goes through a confirmation dialog held by a second local state.
 */
package br.com.nornelia.cliente.ui.acervo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.AcervoDocumento
import br.com.nornelia.cliente.viewmodel.AcervoViewModel

/**
 * The user's personal documents: open one in the viewer, or delete one after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PessoaDocsScreen(userId: Int) {
    // The same view model instance is passed to the viewer, so the document it opens is the one
    // this screen asked for.
    val vm: AcervoViewModel = viewModel()
    val groups by vm.groups.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()
    // The load runs again only when userId changes, not on every recomposition.
    LaunchedEffect(userId) { vm.loadPessoaDocs(userId) }
    // These flags use remember, not rememberSaveable, so a configuration change closes the viewer
    // and the dialog.
    var viewerOpen by remember { mutableStateOf(false) }
    var toDelete by remember { mutableStateOf<AcervoDocumento?>(null) }

    // The early return means the list and dialog are not composed at all while the viewer is
    // shown.
    if (viewerOpen) {
        AcervoDocViewerScreen(vm, onBack = { viewerOpen = false })
        return
    }
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.acervo_my_documents)) }) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Retry repeats the same load for the same user.
            acervoError(errorMessage) { vm.loadPessoaDocs(userId) }
            if (isLoading) {
                item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            } else if (groups.isEmpty() && errorMessage == null) {
                item { EmptyMessage(R.string.acervo_no_personal_title, R.string.acervo_no_personal_message) }
            }
            if (!isLoading) {
                acervoGroups(
                    groups,
                    onOpenDocument = { doc ->
                        viewerOpen = true
                        vm.openDocument(doc.id)
                    },
                    trailing = { doc ->
                        IconButton(onClick = { toDelete = doc }) {
                            Icon(Icons.Outlined.Delete, stringResource(R.string.delete))
                        }
                    }
                )
            }
        }
    }
    // Clearing toDelete before the delete call closes the dialog right away; doc was captured, so
    // the request still gets the right id.
    toDelete?.let { doc ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text(stringResource(R.string.acervo_delete_title)) },
            text = { Text(stringResource(R.string.acervo_delete_message)) },
            confirmButton = {
                TextButton(onClick = {
                    toDelete = null
                    vm.deletePessoaDoc(doc.id, userId)
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { toDelete = null }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}
