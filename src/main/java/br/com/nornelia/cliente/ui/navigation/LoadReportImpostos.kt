/*
 * Suspending helper that awaits loadImpostos on the given ReportViewModel.
 */
package br.com.nornelia.cliente.ui.navigation

import br.com.nornelia.cliente.viewmodel.ReportViewModel

internal suspend fun loadReportImpostos(vm: ReportViewModel) {
    vm.loadImpostos()
}
