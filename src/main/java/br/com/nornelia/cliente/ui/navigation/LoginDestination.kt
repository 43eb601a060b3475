/*
 * Connects the login screen's callbacks to the auth view model, navigation and device credential
 * services. Email and password live in caller-owned state, so typing, saved-credential filling and
 * login all read the same values, and autofill requests only bump a shared counter. The biometric
 * and saved-login paths need an activity from the composition context, run in a coroutine, and do
 * nothing when no activity is found.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.nornelia.cliente.service.BiometricReloginManager
import br.com.nornelia.cliente.service.PasswortSpeicher
import br.com.nornelia.cliente.ui.auth.LoginScreen
import br.com.nornelia.cliente.viewmodel.AuthViewModel

import kotlinx.coroutines.launch

/** Anmeldebildschirm. */
internal class LoginDestination(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val autofillCounter: MutableIntState
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val context = LocalContext.current
        // The scope is cancelled when this destination leaves composition, which stops any pending
        // biometric or saved-login work.
        val scope = rememberCoroutineScope()
        // Loading and error state are read from the view model on every recomposition, but the
        // biometric flag is remembered once and is not rechecked until the destination is
        // recreated.
        LoginScreen(
            email = emailState.value,
            onEmailChange = { emailState.value = it },
            password = passwordState.value,
            onPasswordChange = { passwordState.value = it },
            isLoading = authViewModel.isLoading,
            errorMessage = authViewModel.errorMessage,
            onLogin = {
                authViewModel.login(emailState.value, passwordState.value)
            },
            onForgotPassword = { navController.navigate(Screen.ForgotPassword.route) },
            canBiometricRelogin = remember { authViewModel.canBiometricRelogin() },
            onBiometricLogin = {
                alsActivity(context)?.let { activity ->
                    scope.launch {
                        val relogin = BiometricReloginManager(activity)
                        // The prompt is shown only if the device can authenticate, and
                        // reauthentication runs only when the prompt returns true.
                        if (relogin.canAuthenticate() && relogin.prompt()) {
                            authViewModel.reauthenticateBiometric()
                        }
                    }
                }
            },
            onSavedLogin = {
                alsActivity(context)?.let { activity ->
                    scope.launch {
                        // A null result leaves the fields and the view model untouched.
                        PasswortSpeicher.holen(activity)?.let { (email, password) ->
                            emailState.value = email
                            passwordState.value = password
                            // Stores the credentials first, then logs in with the values just
                            // written to state.
                            authViewModel.merkeZugangHinterlegt(emailState.value, passwordState.value)
                            authViewModel.login(emailState.value, passwordState.value)
                        }
                    }
                }
            },
            onRequestCredentialAutofill = { autofillCounter.intValue++ }
        )
    }
}
