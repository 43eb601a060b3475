/*
 * Shows the notification settings screen inside a tab, where going back pops the tab's own
 * NavHostController stack.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.nornelia.cliente.ui.settings.NotificacoesSettingsScreen

/** Pantalla de ajustes de notificaciones. */
internal class NotificacoesSettingsEntry(
    private val tabNavController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller, so recomposition keeps the same lambda until the controller
        // changes; the Boolean from popBackStack is ignored.
        val onBack: () -> Unit = remember(tabNavController) { { tabNavController.popBackStack() } }
        NotificacoesSettingsScreen(onBack = onBack)
    }
}
