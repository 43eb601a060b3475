/*
 * Shows the confirm slot of a row. While the view model reports a send in progress, it shows a
 * small spinner plus a gap. Otherwise it shows a text button that hands the current form entries
 * to vm.confirmar.
 */
package br.com.nornelia.cliente.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R

@Composable
internal fun RowScope.ConfirmarAction(
    vm: DadosConfirmarViewModel,
    formulare: SnapshotStateMap<Int, Map<String, String>>,
) {
    if (vm.enviando) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp).padding(end = 4.dp),
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(12.dp))
    } else {
        // toMap copies the snapshot map when the button is clicked, so confirmar gets a plain map
        // and not the live state map. Keying remember on vm and formulare reuses one lambda until
        // either changes.
        val aoClicar = remember(vm, formulare) { { vm.confirmar(formulare.toMap()) } }
        TextButton(
            onClick = aoClicar,
            modifier = Modifier.testTag("dc.dados.confirmar"),
        ) { Text(stringResource(R.string.dados_confirm)) }
    }
}
