/*
 * Lets navigation code start invite validation through the view model.
 */
package br.com.nornelia.cliente.ui.navigation

import br.com.nornelia.cliente.viewmodel.AuthViewModel

internal suspend fun AuthViewModel.runInviteValidation(token: String) {
    validateInvite(token)
}
