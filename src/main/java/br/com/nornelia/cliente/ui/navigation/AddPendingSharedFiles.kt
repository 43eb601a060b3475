package br.com.nornelia.cliente.ui.navigation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import br.com.nornelia.cliente.util.SharedFileIntake
import br.com.nornelia.cliente.viewmodel.UploadViewModel

/**
 * Übernimmt zwischengespeicherte geteilte Dateien aus [SharedFileIntake] in den
 * Upload, sofern geteilte URIs anstehen.
 */
internal fun addPendingSharedFiles(
    uploadViewModel: UploadViewModel,
    context: Context,
    pendingShared: State<List<Uri>>,
) {
    // With nothing pending, return before consume(), so SharedFileIntake is not touched and no
    // empty batch is added.
    if (pendingShared.value.isEmpty()) return
    val files = SharedFileIntake.consume()
    uploadViewModel.addFiles(files, context, ausTeilen = true)
}
