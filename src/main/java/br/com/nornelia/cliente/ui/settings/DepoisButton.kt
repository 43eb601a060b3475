/*
 * Shows the "later" text button, which calls vm.depois and is disabled while vm.enviando is true.
 */
package br.com.nornelia.cliente.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import br.com.nornelia.cliente.R

@Composable
internal fun DepoisButton(vm: DadosConfirmarViewModel) {
    // Keying on vm keeps one click lambda per view model instance across recompositions.
    val aoClicar = remember(vm) { { vm.depois() } }
    TextButton(
        onClick = aoClicar,
        enabled = !vm.enviando,
        modifier = Modifier.testTag("dc.dados.depois"),
    ) { Text(stringResource(R.string.dados_later)) }
}
