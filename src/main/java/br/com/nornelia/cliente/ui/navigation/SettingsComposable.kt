/*
 * Builds the settings destination of the tab graph, turning each settings action into a call on
 * the tab controller or the auth view model. Eight of the nine callbacks navigate by route string,
 * and two of those build the route from an integer id. Logout goes to the auth view model instead
 * of the navigator.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.ui.settings.SettingsScreen
import br.com.nornelia.cliente.viewmodel.AuthViewModel
import br.com.nornelia.cliente.viewmodel.SettingsViewModel

/** Content of the settings destination in the tab navigation graph. */
internal class SettingsComposable(
    private val settingsViewModel: SettingsViewModel,
    private val tabNavController: NavHostController,
    private val authViewModel: AuthViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each route string must match a route registered on tabNavController, or navigate throws
        // IllegalArgumentException when the action fires. Ids become path segments, so userId 42
        // gives pessoa_docs/42 and empresaId 7 gives empresa_acervo/7.
        SettingsScreen(
            vm = settingsViewModel,
            onNavigateToKeyBackup = { tabNavController.navigate("key_backup") },
            onNavigateToNotificationsSettings = {
                tabNavController.navigate(
                    "notificacoes_settings"
                )
            },
            onNavigateToPessoaDocs = { userId: Int ->
                tabNavController.navigate(
                    "pessoa_docs/$userId"
                )
            },
            onNavigateToEmpresaAcervo = { empresaId: Int ->
                tabNavController.navigate("empresa_acervo/$empresaId")
            },
            onNavigateToMeusImpostos = { tabNavController.navigate("meus_impostos") },
            onNavigateToMeusDocumentos = { tabNavController.navigate("meus_documentos") },
            onNavigateToDocTypes = { tabNavController.navigate("doc_types") },
            onNavigateToDeleteAccount = { tabNavController.navigate("delete_account") },
            onLogout = { authViewModel.logout() }
        )
    }
}
