/*
 * Shows the document types screen as a tab destination. The back action pops the tab controller's
 * back stack, returning to whichever destination sits below it.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.ui.doctypes.DocTiposScreen

/** Content of the document types destination in the tab navigation graph. */
internal class DocTypesComposable(
    private val tabNavController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        DocTiposScreen(
            onBack = { tabNavController.popBackStack() }
        )
    }
}
