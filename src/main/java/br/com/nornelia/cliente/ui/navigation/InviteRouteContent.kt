/*
 * Renders the invite route: it reads the token from the back-stack entry, starts invite validation
 * on the view model, then shows either a recovery-code confirmation or the registration form. The
 * view model holds the shared state, including the pending recovery code, invite details, and
 * loading and error flags. The form fields are local remembered state, prefilled once from invite
 * data. Confirming the recovery code calls confirmRecoveryCode and then navigates to login.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.ui.auth.RecoveryCodeScreen
import br.com.nornelia.cliente.ui.auth.RegisterScreen
import br.com.nornelia.cliente.viewmodel.AuthViewModel

internal class InviteRouteContent(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun Render(@Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing token becomes an empty string, so validation still runs and register receives
        // "" instead of null.
        val token = backStackEntry.arguments?.getString("token").orEmpty()

        // This is keyed on the token, so validation reruns only when the token changes, not on
        // every recomposition.
        LaunchedEffect(token) {
            authViewModel.runInviteValidation(token)
        }

        val recoveryCode = authViewModel.pendingRecoveryCode
        // A pending recovery code takes precedence over the form, and the form's typed fields
        // leave composition while it is shown.
        if (recoveryCode != null) {
            RecoveryCodeScreen(
                recoveryCode = recoveryCode,
                onConfirm = {
                    authViewModel.confirmRecoveryCode()
                    navController.navigate(Screen.Login.route) {
                        // popUpTo(0) with inclusive removes every back-stack entry, so Back from
                        // Login cannot return here.
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        } else {
            // Plain remember does not survive configuration changes, so typed values are lost on
            // rotation.
            var nome by remember { mutableStateOf("") }
            var email by remember { mutableStateOf("") }
            var senha by remember { mutableStateOf("") }
            var confirmarSenha by remember { mutableStateOf("") }

            // Prefill from the invite without overwriting what the user already typed
            LaunchedEffect(authViewModel.inviteEmail, authViewModel.inviteClienteNome) {
                // For example, an email typed before validation finished is kept and not replaced
                // by the invite email.
                if (email.isBlank()) email = authViewModel.inviteEmail.orEmpty()
                if (nome.isBlank()) nome = authViewModel.inviteClienteNome.orEmpty()
            }

            RegisterScreen(
                validatingInvite = authViewModel.isValidatingInvite,
                inviteError = authViewModel.inviteError,
                inviteEscritorioNome = authViewModel.inviteEscritorioNome,
                inviteClienteNome = authViewModel.inviteClienteNome,
                nome = nome,
                onNomeChange = { nome = it },
                email = email,
                onEmailChange = { email = it },
                senha = senha,
                onSenhaChange = { senha = it },
                confirmarSenha = confirmarSenha,
                onConfirmarSenhaChange = { confirmarSenha = it },
                isLoading = authViewModel.isLoading,
                errorMessage = authViewModel.errorMessage,
                onRegister = {
                    authViewModel.register(token, nome, email, senha, confirmarSenha)
                }
            )
        }
    }
}
