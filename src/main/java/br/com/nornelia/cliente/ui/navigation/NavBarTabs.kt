package br.com.nornelia.cliente.ui.navigation

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.viewmodel.HomeViewModel
import br.com.nornelia.cliente.viewmodel.UploadViewModel

/** Die Tabs der unteren Leiste in RowScope. */
@Composable
private fun RowScope.NavBarTabs(
    destination: NavDestination?,
    controller: NavHostController,
    uploadViewModel: UploadViewModel,
    homeViewModel: HomeViewModel,
    pendingShared: State<List<Uri>>,
) {
    // A tab counts as selected when any destination in the current hierarchy has its route, so
    // nested screens keep their tab highlighted.
    mainTabs.forEach { tab ->
        val selected = destination?.hierarchy?.any { dest -> dest.route == tab.route } == true
        // Remembered per controller and tab so recomposition does not create a new click lambda
        // each time.
        val onClick: () -> Unit = remember(controller, tab) {
            {
                // Zum Tab wechseln und den Zustand der übrigen Tabs sichern/wiederherstellen
                controller.navigate(tab.route) {
                    // Popping to the start destination keeps the back stack from growing with
                    // every tab switch; saveState keeps the popped tab's state for restoreState.
                    popUpTo(controller.graph.findStartDestination().id) {
                        saveState = true
                    }
                    // Tapping the tab already shown does not push a second copy.
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
        NavigationBarItem(
            selected = selected,
            onClick = onClick,
            icon = { TabIcon(tab, uploadViewModel, homeViewModel, pendingShared) },
            label = { TabLabel(tab) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = MaterialTheme.colorScheme.primary,
                selectedTextColor = MaterialTheme.colorScheme.primary,
                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
    }
}
