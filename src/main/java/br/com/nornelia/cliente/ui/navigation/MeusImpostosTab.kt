/*
 * Shows the yearly tax report from a ReportViewModel's year, tax types, year total, loading flag
 * and error, collected as Compose state. Loading starts once on entering composition, and year
 * changes go to the view model.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.ui.reports.MeusImpostosScreen
import br.com.nornelia.cliente.viewmodel.ReportViewModel

@Composable
fun AnimatedContentScope.MeusImpostosTab(
    tabNavController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val vm: ReportViewModel = viewModel()
    val selectedYear by vm.selectedYear.collectAsState()
    val impostoTipos by vm.impostoTipos.collectAsState()
    val totalAno by vm.totalAno.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()

    // The Unit key runs this only on entry into composition, not on recomposition or a year
    // change.
    LaunchedEffect(Unit) { vm.loadImpostos() }

    MeusImpostosScreen(
        selectedYear = selectedYear,
        impostoTipos = impostoTipos,
        totalAno = totalAno,
        isLoading = isLoading,
        errorMessage = errorMessage,
        onYearChange = { vm.setYear(it) },
        onBack = { tabNavController.popBackStack() }
    )
}
