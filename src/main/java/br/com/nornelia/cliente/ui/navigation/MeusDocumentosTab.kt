/*
 * Shows the documents report. The report data, totals, loading flag and error come from a
 * ReportViewModel and are collected as Compose state. The filters (document type, period start and
 * end) are local remembered state, and the type choices are fetched once per entry into
 * composition. The screen's change callbacks only update these local filters; nothing reaches the
 * view model until the load callback passes the current filters to loadDocumentos.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.DocTipoCache
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.ui.reports.MeusDocumentosScreen
import br.com.nornelia.cliente.viewmodel.ReportViewModel

@Composable
fun AnimatedContentScope.MeusDocumentosTab(
    tabNavController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val vm: ReportViewModel = viewModel()
    val reportDocumentos by vm.reportDocumentos.collectAsState()
    val reportTotalValor by vm.reportTotalValor.collectAsState()
    val reportTotalCount by vm.reportTotalCount.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()
    // The filters live in remember, so they survive recomposition but start over as null and empty
    // strings each time this tab enters composition.
    var selectedDocType by remember { mutableStateOf<String?>(null) }
    var periodoInicio by remember { mutableStateOf("") }
    var periodoFim by remember { mutableStateOf("") }
    // The document types the server lists, by codigo; a failed request leaves only "all types".
    val context = LocalContext.current
    // produceState has no keys, so the request runs once per entry into composition and the screen
    // gets an empty list until it returns.
    val docTypes by produceState(emptyList<String>()) {
        value = runCatching { DocTipoCache(APIService(SecureStorage(context))).getAll().map { it.codigo } }
            .getOrDefault(emptyList())
    }

    MeusDocumentosScreen(
        docTypes = docTypes,
        selectedDocType = selectedDocType,
        periodoInicio = periodoInicio,
        periodoFim = periodoFim,
        reportDocumentos = reportDocumentos,
        reportTotalValor = reportTotalValor ?: 0.0,
        reportTotalCount = reportTotalCount,
        isLoading = isLoading,
        errorMessage = errorMessage,
        onDocTypeChange = { selectedDocType = it },
        onPeriodoInicioChange = { periodoInicio = it },
        onPeriodoFimChange = { periodoFim = it },
        onLoadDocumentos = { vm.loadDocumentos(selectedDocType, periodoInicio.ifEmpty { null }, periodoFim.ifEmpty { null }) },
        onBack = { tabNavController.popBackStack() }
    )
}
