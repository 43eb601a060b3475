/*
 * Draws a registration form that holds no form data itself. Every field value, the loading and
 * validation flags and the messages come in as parameters, and each edit goes back out through its
 * change callback, so the caller owns the state and must feed new values back in for typing to
 * show. The only local state is whether the passwords are visible. Submitting calls onRegister
 * with no arguments, so the caller reads the current values from its own state.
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
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R

/**
 * Registration from an invite: who invited, then name, email and the password twice. The password
 * checks run in the ViewModel behind [onRegister]; [errorMessage] shows their outcome.
 */
@Composable
fun RegisterScreen(
    validatingInvite: Boolean,
    inviteError: String?,
    inviteEscritorioNome: String?,
    inviteClienteNome: String?,
    nome: String,
    onNomeChange: (String) -> Unit,
    email: String,
    onEmailChange: (String) -> Unit,
    senha: String,
    onSenhaChange: (String) -> Unit,
    confirmarSenha: String,
    onConfirmarSenhaChange: (String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onRegister: () -> Unit,
) {
    // Starts hidden, and starts hidden again whenever the screen leaves composition and returns.
    var senhaVisivel by remember { mutableStateOf(false) }
    // One toggle shows or hides both password fields.
    val transformacao = if (senhaVisivel) VisualTransformation.None else PasswordVisualTransformation()
    // Built as a composable lambda so it can be passed as a trailing icon; only the first password
    // field gets it, though the flag also governs the confirmation field.
    val olho = @Composable {
        // Flipping the flag recomposes the screen, which switches the icon, its spoken description
        // and both fields' transformation together.
        IconButton(onClick = { senhaVisivel = !senhaVisivel }) {
            Icon(
                if (senhaVisivel) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = stringResource(
                    if (senhaVisivel) R.string.register_hide_password else R.string.register_show_password
                ),
            )
        }
    }
    // Padding comes after verticalScroll, so it lies inside the scrolled content and scrolls with
    // it; scrolling keeps the lower fields reachable when the keyboard takes up height.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.register_title), style = MaterialTheme.typography.headlineMedium)
        // The spinner and its caption appear only while validation is running; the fields below
        // stay visible and editable meanwhile.
        if (validatingInvite) {
            CircularProgressIndicator()
            Text(stringResource(R.string.register_validating_invite))
        }
        // Each invite line appears only when its value is non-null, so any combination of the
        // three can show at once.
        inviteError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The office name fills the format argument of register_invited_by.
        inviteEscritorioNome?.let { Text(stringResource(R.string.register_invited_by, it)) }
        inviteClienteNome?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
        OutlinedTextField(
            value = nome,
            onValueChange = onNomeChange,
            label = { Text(stringResource(R.string.register_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = email,
            onValueChange = onEmailChange,
            label = { Text(stringResource(R.string.register_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // Only this field shows the password hint under it.
        OutlinedTextField(
            value = senha,
            onValueChange = onSenhaChange,
            label = { Text(stringResource(R.string.register_password)) },
            supportingText = { Text(stringResource(R.string.register_password_hint)) },
            singleLine = true,
            visualTransformation = transformacao,
            trailingIcon = olho,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = confirmarSenha,
            onValueChange = onConfirmarSenhaChange,
            label = { Text(stringResource(R.string.register_confirm_password)) },
            singleLine = true,
            visualTransformation = transformacao,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Placed just above the button, so a message from onRegister's checks appears next to
        // where the user tapped.
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled only when neither flag is set; for example, isLoading false but validatingInvite
        // true still leaves it disabled, which also blocks a second tap while a request runs.
        Button(
            onClick = onRegister,
            enabled = !isLoading && !validatingInvite,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The 20 dp spinner with a 2 dp stroke replaces the label while loading, so it fits
            // inside the button.
            if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text(stringResource(R.string.register_button))
        }
    }
}
