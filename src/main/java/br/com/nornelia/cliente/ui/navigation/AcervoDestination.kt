/*
 * Shows either a company's document list or a viewer for one of its documents, with both screens
 * reading the same AcervoViewModel. Loading starts from the route's empresaId. Opening a document
 * sets a local flag and asks the view model to open that document. The viewer's back action clears
 * the flag.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry

import br.com.nornelia.cliente.ui.acervo.AcervoDocViewerScreen
import br.com.nornelia.cliente.ui.acervo.EmpresaAcervoScreen
import br.com.nornelia.cliente.viewmodel.AcervoViewModel

/**
 * Destino do acervo da empresa: mostra a lista de documentos ou, quando um documento é aberto, o visualizador.
 */
@Composable
fun AnimatedContentScope.AcervoDestination(entry: NavBackStackEntry) {
	// Both a missing argument bundle and a missing key give 0, so the load then runs with id 0.
	val empresaId = entry.arguments?.getInt("empresaId") ?: 0
	val vm: AcervoViewModel = viewModel()
	val completeness by vm.completeness.collectAsState()
	val groups by vm.groups.collectAsState()
	val isLoading by vm.isLoading.collectAsState()
	val errorMessage by vm.errorMessage.collectAsState()
	// Keyed on empresaId, so the load reruns only when the id changes, not on every recomposition.
	LaunchedEffect(empresaId) {
		vm.loadEmpresaAcervo(empresaId)
	}
	// Plain remember does not survive configuration changes, so the viewer closes and the list
	// shows again after, for example, a rotation.
	var viewerOpen by remember { mutableStateOf(false) }
	// The route gets no navController; the system back pops this entry off the NavHost.
	val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
	if (viewerOpen) {
		// Back here only clears the flag, which keeps this entry on the stack and returns to the
		// list.
		AcervoDocViewerScreen(vm, onBack = { viewerOpen = false })
	} else {
		// One isLoading flow drives both loading flags, so completeness and groups show as loading
		// together.
		EmpresaAcervoScreen(
			completeness = completeness,
			groups = groups,
			isLoadingCompleteness = isLoading,
			isLoadingGroups = isLoading,
			error = errorMessage,
			onRetry = { vm.loadEmpresaAcervo(empresaId) },
			onOpenDocument = { doc ->
				viewerOpen = true
				vm.openDocument(doc.id)
			},
			onBack = { backDispatcher?.onBackPressed() }
		)
	}
}
