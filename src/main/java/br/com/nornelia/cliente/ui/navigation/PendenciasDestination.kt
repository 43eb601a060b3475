/*
 * Renders the Pendências tab and keeps its view model current: one effect runs whenever
 * AktiveFirma.empresaId changes, another runs once on first composition, and a lifecycle observer
 * calls loadPendencias on every ON_RESUME. The class holds the shared home and upload view models
 * and the tab navigation controller, which the screen callbacks use to refresh home data or to
 * switch to the Upload tab with the chosen request's name, document type and competência passed in
 * first.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.ui.pendencias.PendenciasScreen
import br.com.nornelia.cliente.util.AktiveFirma
import br.com.nornelia.cliente.viewmodel.HomeViewModel
import br.com.nornelia.cliente.viewmodel.PendenciasViewModel
import br.com.nornelia.cliente.viewmodel.UploadViewModel

/** Destino Pendências: Firma-Gate via LaunchedEffect, RESUMED-Observer räumt mit onDispose ab. */
internal class PendenciasDestination(
    private val homeViewModel: HomeViewModel,
    private val uploadViewModel: UploadViewModel,
    private val tabNavController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        val vm = viewModel<PendenciasViewModel>()
        // Seeded with the current empresaId and kept across recompositions, so the Firma effect
        // can compare the last loaded company against the active one.
        val geladeneFirma = remember { mutableIntStateOf(AktiveFirma.empresaId) }
        // Keyed on empresaId: a new company value cancels the running effect and relaunches it
        // with the same view model and state holder.
        LaunchedEffect(AktiveFirma.empresaId) {
            loadPendenciasOnFirmaChange(vm, geladeneFirma)
        }
        LaunchedEffect(Unit) {
            reloadPendencias(vm)
        }
        val pendLifecycle = LocalLifecycleOwner.current
        // Keyed on the lifecycle owner, so a different owner triggers onDispose to remove the old
        // observer before a fresh one is registered; without onDispose the observer would outlive
        // the composition.
        DisposableEffect(pendLifecycle) {
            val beobachter = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) vm.loadPendencias()
            }
            pendLifecycle.lifecycle.addObserver(beobachter)
            onDispose { pendLifecycle.lifecycle.removeObserver(beobachter) }
        }
        PendenciasScreen(
            meineOffenen          = vm.meineOffenen,
            kanzleiOffen          = vm.kanzleiOffen,
            erledigte             = vm.erledigte,
            monatAnzeige          = vm.monatAnzeige,
            isLoading             = vm.isLoading,
            isLoadingMonat        = vm.isLoading,
            error                 = vm.errorMessage,
            onRefresh             = { vm.loadPendencias(); homeViewModel.refresh() },
            onMonatWechseln       = { monat -> vm.monatWechseln(monat) },
            onEnviarClick         = { anf ->
                uploadViewModel.setPendenciaContext(anf.nome ?: "", anf.docTipoId, anf.competenciaAnzeige)
                tabNavController.navigate(MainTab.Upload.route) {
                    // Pops back to the start destination while saving its state, and
                    // launchSingleTop avoids stacking a second Upload entry when it is already on
                    // top.
                    popUpTo(tabNavController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                }
            },
            onDismissError        = { vm.clearError() },
        )
    }
}
