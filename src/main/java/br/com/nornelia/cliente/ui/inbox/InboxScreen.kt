package br.com.nornelia.cliente.ui.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Documento

/**
 * The documents of the active company: direction filter chips, pull to refresh, the list, the
 * empty states and the load error with a retry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreen(
    documentos: List<Documento>,
    decryptedFilenames: Map<Int, String>,
    isLoading: Boolean,
    errorMessage: String?,
    onReload: () -> Unit,
    onDocumentoClick: (Documento) -> Unit,
    onClearError: () -> Unit,
) {
    // Saved by ordinal, so the chosen filter survives a switch to another tab and back.
    var filterIndex by rememberSaveable { mutableIntStateOf(DocumentFilter.TODOS.ordinal) }
    val filter = DocumentFilter.entries[filterIndex]
    val gefiltert = remember(documentos, filter) { filter.anwenden(documentos) }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.inbox_title)) }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DocumentFilter.entries.forEach { f ->
                    FilterChip(
                        selected = f == filter,
                        onClick = { filterIndex = f.ordinal },
                        label = { Text(stringResource(f.labelRes)) },
                    )
                }
            }
            errorMessage?.let { fehler ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    Text(fehler, modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
                    Row(modifier = Modifier.align(Alignment.End)) {
                        TextButton(onClick = onClearError) { Text(stringResource(R.string.close)) }
                        TextButton(onClick = onReload) { Text(stringResource(R.string.retry)) }
                    }
                }
            }
            PullToRefreshBox(isRefreshing = isLoading, onRefresh = onReload, modifier = Modifier.fillMaxSize()) {
                when {
                    gefiltert.isNotEmpty() ->
                        with(InboxDocumentList(gefiltert, decryptedFilenames, onDocumentoClick)) { Content() }
                    isLoading -> Text(stringResource(R.string.loading), Modifier.align(Alignment.Center))
                    // Scrollable, so the pull gesture also works on an empty list.
                    else -> Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(stringResource(R.string.inbox_empty_title), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResource(
                                when (filter) {
                                    DocumentFilter.TODOS -> R.string.doc_empty_inbox
                                    DocumentFilter.RECEBIDOS -> R.string.inbox_empty_received
                                    DocumentFilter.ENVIADOS -> R.string.inbox_empty_sent
                                }
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
