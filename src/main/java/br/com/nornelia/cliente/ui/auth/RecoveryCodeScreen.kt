/*
 * Displays the recovery code for the user to keep, using the same RecoveryCodeInput helpers the
 * recovery form uses. Two local flags track copying and acknowledgement. Only the acknowledgement
 * affects whether the user can continue.
 */
package br.com.nornelia.cliente.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.util.RecoveryCodeInput

/**
 * Shows the recovery code once, in blocks of [RecoveryCodeInput.BLOCK]. Copy puts the whole code,
 * as shown, on the clipboard; continuing needs the acknowledgement first.
 */
@Composable
fun RecoveryCodeScreen(recoveryCode: String, onConfirm: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // The code is cleaned and then formatted, and this is recomputed on each composition from the
    // parameter.
    val angezeigt = RecoveryCodeInput.formatiere(RecoveryCodeInput.bereinige(recoveryCode))
    // kopiert only changes the button label; it has no effect on continuing.
    var kopiert by remember { mutableStateOf(false) }
    // This state uses remember, not rememberSaveable, so a configuration change clears the
    // acknowledgement.
    var bestaetigt by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.recovery_code_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.recovery_code_explanation))
        Text(angezeigt, style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Monospace)
        // The formatted text, exactly as displayed, goes to the clipboard.
        OutlinedButton(onClick = {
            clipboard.setText(AnnotatedString(angezeigt))
            kopiert = true
        }) {
            Text(stringResource(if (kopiert) R.string.recovery_code_copied else R.string.recovery_code_copy))
        }
        Text(stringResource(R.string.recovery_code_warning), color = MaterialTheme.colorScheme.error)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = bestaetigt, onCheckedChange = { bestaetigt = it })
            Text(stringResource(R.string.recovery_code_ack))
        }
        // The button is enabled only while the box is ticked; unticking disables it again.
        Button(onClick = onConfirm, enabled = bestaetigt, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.recovery_code_continue))
        }
    }
}
