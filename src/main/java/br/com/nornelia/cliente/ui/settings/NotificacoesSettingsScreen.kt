/*
 * Renders the notification preferences as a hint text followed by one switch row per preference,
 * all bound to a NotificacoesViewModel. Each row shows the view model's current value and reports
 * a toggle through the matching aplicar function. Every switch stays disabled until vm.loaded is
 * true.
 */
package br.com.nornelia.cliente.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.viewmodel.NotificacoesViewModel

/** The three push preferences; the switches wait until the stored ones are loaded. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificacoesSettingsScreen(onBack: () -> Unit) {
    // Obtained through viewModel() rather than passed in, so the instance is scoped to the current
    // ViewModelStoreOwner and survives recomposition and configuration changes.
    val vm: NotificacoesViewModel = viewModel()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_notifications)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            Text(stringResource(R.string.notif_push_hint), Modifier.padding(16.dp))
            // The arguments are the label, the stored value, the enabled flag and the callback.
            // The switch shows the view model's value, so a toggle only becomes visible once the
            // aplicar function updates that state.
            Schalter(R.string.notif_new_document, vm.newDocument, vm.loaded, vm::aplicarNewDocument)
            Schalter(R.string.notif_doc_status, vm.docStatus, vm.loaded, vm::aplicarDocStatus)
            Schalter(R.string.notif_guia, vm.guia, vm.loaded, vm::aplicarGuia)
        }
    }
}

/**
 * Stateless row: checked comes from the caller, so the switch never flips on its own when tapped.
 */
@Composable
private fun Schalter(@StringRes text: Int, an: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(stringResource(text)) },
        trailingContent = { Switch(checked = an, onCheckedChange = onChange, enabled = enabled) },
    )
}
