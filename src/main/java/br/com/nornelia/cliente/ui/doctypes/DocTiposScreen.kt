package br.com.nornelia.cliente.ui.doctypes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.nornelia.cliente.R

/**
 * The catalogue of document types, grouped by category, each with its direction. Pull to refresh
 * reloads it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocTiposScreen(onBack: () -> Unit) {
    val vm: DocTiposViewModel = viewModel()
    val state by vm.uiState.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.doctypes_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = vm::refresh,
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                state.errorMessage?.let { fehler ->
                    item {
                        ListItem(
                            headlineContent = { Text(fehler, color = MaterialTheme.colorScheme.error) },
                            trailingContent = {
                                IconButton(onClick = vm::clearError) {
                                    Icon(Icons.Filled.Close, stringResource(R.string.close))
                                }
                            },
                        )
                    }
                }
                if (!state.isLoading && state.groupedTipos.isEmpty()) {
                    item { Text(stringResource(R.string.doctypes_empty), Modifier.padding(16.dp)) }
                }
                state.groupedTipos.forEach { (categoria, tipos) ->
                    item {
                        Text(
                            categoria,
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
                        )
                    }
                    items(tipos, key = { it.id }) { tipo ->
                        ListItem(
                            headlineContent = { Text(tipo.nomePt ?: tipo.nome ?: tipo.codigo) },
                            supportingContent = tipo.descricao?.let { { Text(it) } },
                            trailingContent = { Text(stringResource(richtung(tipo.direcao))) },
                        )
                    }
                }
            }
            if (state.isLoading) CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
    }
}

/** "contador_…" goes from the office to the client (received), "cliente_…" the other way. */
private fun richtung(direcao: String): Int = when {
    direcao.startsWith("contador") -> R.string.doctypes_dir_received
    direcao.startsWith("cliente") -> R.string.doctypes_dir_send
    else -> R.string.doctypes_dir_both
}
