/*
 * Reloads pendencias every time, unlike loadPendenciasOnFirmaChange, which skips an unchanged
 * firm.
 */
package br.com.nornelia.cliente.ui.navigation

import br.com.nornelia.cliente.viewmodel.PendenciasViewModel

fun reloadPendencias(vm: PendenciasViewModel) {
    vm.loadPendencias()
}
