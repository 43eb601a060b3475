/*
 * Drives password recovery as a small state machine: weg picks the step, and the view model's
 * recoveryDone and recoveryEmailSent flags override it with a finished view. Field values and the
 * screen's own validation error live in local remembered state, while loading, errors and outcomes
 * are read from AuthViewModel. Back clears both error sources and the view model's recovery state
 * before it moves up a step or leaves. Local composable lambdas build the repeated button, choice
 * card and password fields. Email and password are kept across step changes because they sit
 * outside the when.
 */
package br.com.nornelia.cliente.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.ui.theme.DcWarning
import br.com.nornelia.cliente.util.RecoveryCodeInput
import br.com.nornelia.cliente.viewmodel.AuthViewModel

/** Schritte der Anmeldung: Auswahl, mit Code oder per Mail. */
private enum class Weg { AUSWAHL, MIT_CODE, PER_MAIL }

/**
 * Password recovery: choose a way, then either reset the password with the recovery code or have
 * a reset link sent by email. The new password is checked here (at least 8 characters, both
 * entries equal) before any request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordScreen(viewModel: AuthViewModel, onNavigateBack: () -> Unit) {
    var weg by remember { mutableStateOf(Weg.AUSWAHL) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var senha by remember { mutableStateOf("") }
    var senhaRepetida by remember { mutableStateOf("") }
    // The screen's own check; the ViewModel's errorMessage shows when this is null.
    var eigenerFehler by remember { mutableStateOf<Int?>(null) }
    // Either flag takes priority over weg in the when below.
    val fertig = viewModel.recoveryDone || viewModel.recoveryEmailSent
    // fertig is captured when the lambda is created, so resetting the recovery state inside it
    // does not change the decision; the done view's button uses this too and so leaves the screen.
    val zurueck = {
        eigenerFehler = null
        viewModel.resetRecoveryState()
        // From a step, Back returns to the choice; from the choice or when done, it leaves.
        if (weg == Weg.AUSWAHL || fertig) onNavigateBack() else weg = Weg.AUSWAHL
    }
    // Both steps share this field and the email state, so an address typed in one step stays in
    // the other.
    val emailFeld = @Composable {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.login_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // The local error wins; its resource id is resolved here, so only a view model message or a
    // localized local one reaches the text.
    val fehler = eigenerFehler?.let { stringResource(it) } ?: viewModel.errorMessage
    // While loading, the button is disabled and shows a spinner instead of its label, so a second
    // request can't be started.
    val knopf = @Composable { text: Int, onClick: () -> Unit ->
        Button(onClick = onClick, enabled = !viewModel.isLoading, modifier = Modifier.fillMaxWidth()) {
            if (viewModel.isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text(stringResource(text))
        }
    }
    // A card only switches the step and sends nothing.
    val wegKarte = @Composable { ziel: Weg, titulo: Int, sub: Int ->
        OutlinedCard(onClick = { weg = ziel }, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(titulo), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(sub), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Both password entries are masked and use the password keyboard.
    val senhaFeld = @Composable { wert: String, rotulo: Int, aendern: (String) -> Unit ->
        OutlinedTextField(
            value = wert,
            onValueChange = aendern,
            label = { Text(stringResource(rotulo)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.forgot_password_title)) },
            navigationIcon = {
                IconButton(onClick = zurueck) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
        )
    }) { innen ->
        Column(
            modifier = Modifier.padding(innen).fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The order matters: the finished view is checked before any step.
            when {
                fertig -> {
                    // If both flags were set, recoveryDone decides the title and text.
                    val titulo = if (viewModel.recoveryDone) R.string.forgot_done_title else R.string.forgot_email_sent
                    Text(stringResource(titulo), style = MaterialTheme.typography.headlineSmall)
                    if (viewModel.recoveryDone) {
                        Text(stringResource(R.string.forgot_done_sub))
                    } else {
                        Text(stringResource(R.string.forgot_check_inbox))
                        Text(stringResource(R.string.forgot_link_opens_browser))
                    }
                    knopf(R.string.forgot_go_login, zurueck)
                }
                weg == Weg.AUSWAHL -> {
                    Text(stringResource(R.string.forgot_choose), style = MaterialTheme.typography.titleMedium)
                    wegKarte(Weg.MIT_CODE, R.string.forgot_have_code, R.string.forgot_have_code_sub)
                    wegKarte(Weg.PER_MAIL, R.string.forgot_no_code, R.string.forgot_no_code_sub)
                }
                weg == Weg.MIT_CODE -> {
                    Text(stringResource(R.string.forgot_code_intro))
                    emailFeld()
                    // Each change goes through RecoveryCodeInput.bereinige before it is stored,
                    // and the field shows it through the Anzeige transformation, so the stored
                    // value can differ from what is displayed.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = RecoveryCodeInput.bereinige(it) },
                        label = { Text(stringResource(R.string.forgot_code_label)) },
                        singleLine = true,
                        visualTransformation = RecoveryCodeInput.Anzeige,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            keyboardType = KeyboardType.Ascii,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    senhaFeld(senha, R.string.forgot_new_password) { senha = it }
                    senhaFeld(senhaRepetida, R.string.forgot_repeat_password) { senhaRepetida = it }
                    fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    knopf(R.string.forgot_reset_button) {
                        // Same minimum as registration; a refused password never reaches the server.
                        eigenerFehler = when {
                            // Length is checked first, so a 7-character password shows the short
                            // message even when the two entries also differ.
                            senha.length < 8 -> R.string.forgot_password_short
                            senha != senhaRepetida -> R.string.forgot_password_mismatch
                            else -> null
                        }
                        // Only when both checks pass is the request sent, with the email and code
                        // as stored.
                        if (eigenerFehler == null) viewModel.recoverWithCode(email, code, senha)
                    }
                }
                else -> {
                    Text(stringResource(R.string.forgot_enter_email))
                    Text(stringResource(R.string.forgot_no_code_warning), color = DcWarning)
                    emailFeld()
                    fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The email is not checked here; any problem comes back through the view
                    // model's errorMessage.
                    knopf(R.string.forgot_send_link) { viewModel.forgotPassword(email) }
                }
            }
        }
    }
}
