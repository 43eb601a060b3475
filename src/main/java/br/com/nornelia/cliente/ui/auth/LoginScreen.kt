/*
 * Stateless sign-in form: every value and action comes from the caller, and the screen only lays
 * them out. Both text fields pass their own change callback and the shared autofill callback to
 * dcAutofill. The loading flag disables the sign-in, biometric and saved-credential buttons.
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.ui.components.DcAutofill
import br.com.nornelia.cliente.ui.components.dcAutofill

/**
 * Sign-in form. The fields are hoisted; an autofill of either field also reports
 * [onRequestCredentialAutofill], so the caller can sign in once both are filled.
 */
@Composable
fun LoginScreen(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onLogin: () -> Unit,
    onForgotPassword: () -> Unit,
    canBiometricRelogin: Boolean,
    onBiometricLogin: () -> Unit,
    onSavedLogin: () -> Unit,
    onRequestCredentialAutofill: () -> Unit,
) {
    // The scroll lets the centered content still be reached when it is taller than the screen.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.login_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.login_subtitle), textAlign = TextAlign.Center)
        OutlinedTextField(
            value = email,
            onValueChange = onEmailChange,
            label = { Text(stringResource(R.string.login_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
                .dcAutofill(DcAutofill.BENUTZERNAME, onEmailChange, onRequestCredentialAutofill),
        )
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text(stringResource(R.string.login_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
                .dcAutofill(DcAutofill.PASSWORT, onPasswordChange, onRequestCredentialAutofill),
        )
        // Nothing is shown when errorMessage is null.
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While loading, the button is disabled and shows a spinner instead of its label.
        Button(onClick = onLogin, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text(stringResource(R.string.login_button))
        }
        // This button stays enabled while loading, unlike the sign-in buttons.
        TextButton(onClick = onForgotPassword) { Text(stringResource(R.string.login_forgot_password)) }
        // The biometric button shows only when the caller allows it; the saved-credentials button
        // below is always shown.
        if (canBiometricRelogin) {
            OutlinedButton(onClick = onBiometricLogin, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.settings_biometric_relogin))
            }
        }
        OutlinedButton(onClick = onSavedLogin, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.login_saved_credentials))
        }
        // This text is information only and has no action.
        Text(
            stringResource(R.string.login_no_account),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}
