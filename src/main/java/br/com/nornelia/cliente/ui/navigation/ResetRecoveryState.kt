/*
 * Wraps the view model's recovery-state reset as a suspend call for use from coroutines.
 */
package br.com.nornelia.cliente.ui.navigation

import br.com.nornelia.cliente.viewmodel.AuthViewModel

internal class ResetRecoveryState(private val authViewModel: AuthViewModel) {
    suspend fun execute() {
        authViewModel.resetRecoveryState()
    }
}
