/*
 * Wraps the upload view model's loadDocTipos in a suspending operator call that takes a coroutine
 * scope.
 */
package br.com.nornelia.cliente.ui.navigation

import br.com.nornelia.cliente.viewmodel.UploadViewModel
import kotlinx.coroutines.CoroutineScope

internal class LoadDocTiposCoroutine(
    private val uploadViewModel: UploadViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        uploadViewModel.loadDocTipos()
    }
}
