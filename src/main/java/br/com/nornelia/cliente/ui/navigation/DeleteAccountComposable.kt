/*
 * Renders the account deletion screen for the tab graph, giving it the signed-in email and the
 * deletion service from the settings view model. Going back pops the tab back stack, while a
 * completed deletion logs the user out through the auth view model.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.ui.settings.DeleteAccountScreen
import br.com.nornelia.cliente.viewmodel.AuthViewModel
import br.com.nornelia.cliente.viewmodel.SettingsViewModel

/** Content of the delete account destination in the tab navigation graph. */
internal class DeleteAccountComposable(
    private val settingsViewModel: SettingsViewModel,
    private val tabNavController: NavHostController,
    private val authViewModel: AuthViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // If there is no session or it has no email, orEmpty passes an empty login instead of
        // null.
        val login = settingsViewModel.session?.email.orEmpty()
        DeleteAccountScreen(
            login = login,
            service = settingsViewModel.accountDeletionService,
            onBack = { tabNavController.popBackStack() },
            onDeleted = { authViewModel.logout() }
        )
    }
}
