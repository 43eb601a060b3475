/*
 * Shows whether the user has a recovery code and lets them create one from the current password,
 * reading all of its state from SettingsViewModel. On entry it asks the view model for the
 * recovery status once. The screen then branches on neuerRecoveryCode. When it is set, the code is
 * displayed with copy and share actions, and a checkbox gates the button that calls
 * recoveryCodeVerwerfen. When it is null, hasRecoveryCode and recoveryFehler pick the status text,
 * and the password field feeds recoveryCodeErzeugen.
 */
package br.com.nornelia.cliente.ui.settings

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.util.RecoveryCodeInput
import br.com.nornelia.cliente.viewmodel.SettingsViewModel

/**
 * The recovery code: whether one exists, and a new one made with the current password. The new
 * code is shown once, with copy and share; it goes away when the user confirms having kept it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeyBackupScreen(vm: SettingsViewModel, onBack: () -> Unit) {
    // Needed outside composition: the copy Toast and the share chooser's startActivity both take
    // this context.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Held with remember, not rememberSaveable, so the typed password lasts only as long as this
    // composition; it is cleared again after the shown code is discarded.
    var senha by remember { mutableStateOf("") }
    // rememberSaveable keeps the acknowledgement across configuration changes such as rotation, so
    // the tick survives while the same code is still on screen.
    var guardado by rememberSaveable { mutableStateOf(false) }
    // Keyed on vm, so the status request runs when the screen enters composition and again only if
    // a different view model instance is passed; recompositions do not repeat it.
    LaunchedEffect(vm) { vm.recoveryStatusLaden() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.keybackup_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.keybackup_description))
            // Copied into a local val so that, after the null check, it is non-null inside the
            // copy and share lambdas, which a read of the view-model property would not guarantee.
            val code = vm.neuerRecoveryCode
            if (code != null) {
                Text(stringResource(R.string.keybackup_your_code), style = MaterialTheme.typography.titleMedium)
                SelectionContainer {
                    // Formatting is for display only; the copy and share actions below use the raw
                    // code string.
                    Text(RecoveryCodeInput.formatiere(code), style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Monospace)
                }
                Text(stringResource(R.string.keybackup_only_once), color = MaterialTheme.colorScheme.error)
                // Resolved here because stringResource is composable and cannot be called inside
                // the onClick lambda.
                val kopiert = stringResource(R.string.keybackup_copied)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        clipboard.setText(AnnotatedString(code))
                        Toast.makeText(context, kopiert, Toast.LENGTH_SHORT).show()
                    }) { Text(stringResource(R.string.keybackup_copy)) }
                    // A null chooser title lets the system use its default chooser; the shared
                    // text is the unformatted code.
                    OutlinedButton(onClick = {
                        val senden = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, code)
                        context.startActivity(Intent.createChooser(senden, null))
                    }) { Text(stringResource(R.string.keybackup_share)) }
                }
                Text(stringResource(R.string.keybackup_share_hint), style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = guardado, onCheckedChange = { guardado = it })
                    Text(stringResource(R.string.keybackup_ack))
                }
                // Enabled only after the checkbox is ticked. The local password and tick are reset
                // after recoveryCodeVerwerfen, so if this branch shows again it starts unticked
                // and the password field starts empty.
                Button(
                    onClick = { vm.recoveryCodeVerwerfen(); senha = ""; guardado = false },
                    enabled = guardado,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.keybackup_done)) }
            } else {
                // hasRecoveryCode is a nullable Boolean: null means the status is not known yet,
                // true shows the has-code texts, and false shows the no-code texts.
                when (vm.hasRecoveryCode) {
                    // The checking text is suppressed when an error is present, so a failed status
                    // load shows the error block below instead of a lasting "checking" message.
                    null -> if (vm.recoveryFehler == null) Text(stringResource(R.string.keybackup_checking))
                    true -> {
                        Text(stringResource(R.string.keybackup_has_code), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.keybackup_has_code_hint))
                        Text(stringResource(R.string.keybackup_lost_title), style = MaterialTheme.typography.titleSmall)
                        Text(stringResource(R.string.keybackup_lost_hint))
                    }
                    false -> {
                        Text(stringResource(R.string.keybackup_no_code), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.keybackup_no_code_hint))
                    }
                }
                // Shown alongside any of the three status cases; retry calls the same loader that
                // the LaunchedEffect calls on entry.
                vm.recoveryFehler?.let { fehler ->
                    Text(fehler, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = vm::recoveryStatusLaden) { Text(stringResource(R.string.keybackup_retry)) }
                }
                OutlinedTextField(
                    value = senha,
                    onValueChange = { senha = it },
                    label = { Text(stringResource(R.string.keybackup_current_password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Enabled only with a non-empty password and while recoveryLaeuft is false, which
                // prevents a second request while one is running.
                Button(
                    onClick = { vm.recoveryCodeErzeugen(senha) },
                    enabled = senha.isNotEmpty() && !vm.recoveryLaeuft,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label depends only on hasRecoveryCode: true gives the lost-code label,
                    // while false and null (still unknown) both give the generate label.
                    Text(stringResource(if (vm.hasRecoveryCode == true) R.string.keybackup_lost_button else R.string.keybackup_generate))
                }
            }
        }
    }
}
