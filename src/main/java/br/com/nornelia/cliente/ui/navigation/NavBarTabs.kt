/*
 * Draws one bottom-bar item for each entry in mainTabs, marking a tab selected when its route
 * appears anywhere in the current destination's hierarchy. A click switches tabs while saving and
 * restoring the other tabs' back-stack state. The Upload and Pendencias icons can carry a count
 * badge read from the view models and the shared-URI state. Labels and icon descriptions both come
 * from tab.labelRes.
 */
package br.com.nornelia.cliente.ui.navigation

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.ui.upload.UploadItemStatus
import br.com.nornelia.cliente.viewmodel.HomeViewModel
import br.com.nornelia.cliente.viewmodel.UploadViewModel

/** Die Tabs der unteren Leiste in RowScope. */
@Composable
internal fun RowScope.NavBarTabs(
    destination: NavDestination?,
    controller: NavHostController,
    uploadViewModel: UploadViewModel,
    homeViewModel: HomeViewModel,
    pendingShared: State<List<Uri>>,
) {
    // Checking the whole hierarchy keeps a tab highlighted while a nested destination inside its
    // graph is shown.
    mainTabs.forEach { tab ->
        val selected = destination?.hierarchy?.any { dest -> dest.route == tab.route } == true
        // Keyed on controller and tab, so the same click lambda is reused across recompositions
        // until either one changes.
        val onClick: () -> Unit = remember(controller, tab) {
            {
                // Zum Tab wechseln und den Zustand der übrigen Tabs sichern/wiederherstellen
                controller.navigate(tab.route) {
                    // Popping to the start destination keeps the back stack from growing with each
                    // tab switch, and saveState keeps the popped tabs' state for restoreState to
                    // bring back.
                    popUpTo(controller.graph.findStartDestination().id) {
                        saveState = true
                    }
                    // Prevents a second copy of the tab's destination when it is already on top.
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

/** A tab's icon, with the Upload badge (unsent items and pending shares) and the Pendências badge. */
@Composable
private fun TabIcon(
    tab: MainTab,
    uploadViewModel: UploadViewModel,
    homeViewModel: HomeViewModel,
    pendingShared: State<List<Uri>>,
) {
    // Badge en Uploads si hay archivos pendientes
    if (tab == MainTab.Upload &&
        (uploadViewModel.queue.isNotEmpty() || pendingShared.value.isNotEmpty())
    ) {
        // The badge appears when the queue has any item, but the count skips sent items, so it can
        // be zero.
        BadgedBox(
            badge = {
                Badge {
                    val count = uploadViewModel.queue.count {
                        it.status != UploadItemStatus.ENVIADO
                    } + pendingShared.value.size
                    // Example: two queued items, both ENVIADO, and no shares give count 0, so the
                    // Badge shows no number; one unsent item and two shares show "3".
                    if (count > 0) Text("$count")
                }
            }
        ) {
            Icon(
                imageVector = tab.icon,
                contentDescription = stringResource(tab.labelRes)
            )
        }
    // Badge en Pendencias si hay solicitudes pendientes
    } else if (tab == MainTab.Pendencias && homeViewModel.anforderungenOffen > 0) {
        // Shown only while anforderungenOffen is above zero.
        BadgedBox(
            badge = {
                Badge { Text("${homeViewModel.anforderungenOffen}") }
            }
        ) {
            Icon(
                imageVector = tab.icon,
                contentDescription = stringResource(tab.labelRes)
            )
        }
    } else {
        Icon(
            imageVector = tab.icon,
            contentDescription = stringResource(tab.labelRes)
        )
    }
}

/**
 * Draws the tab's text from the same string resource its icon uses as content description.
 */
@Composable
private fun TabLabel(tab: MainTab) {
    Text(stringResource(tab.labelRes))
}
