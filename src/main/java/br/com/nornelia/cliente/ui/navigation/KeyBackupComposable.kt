/*
 * Shows the key backup screen as a tab destination, driven by the injected settings view model.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.ui.settings.KeyBackupScreen
import br.com.nornelia.cliente.viewmodel.SettingsViewModel

/** Content of the key backup destination in the tab navigation graph. */
internal class KeyBackupComposable(
    private val settingsViewModel: SettingsViewModel,
    private val tabNavController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Back only pops the tab back stack, so the user returns to whatever destination opened
        // key backup.
        KeyBackupScreen(
            vm = settingsViewModel,
            onBack = { tabNavController.popBackStack() }
        )
    }
}
