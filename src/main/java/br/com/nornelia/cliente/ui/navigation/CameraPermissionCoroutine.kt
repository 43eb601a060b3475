/*
 * Connects the upload view model's camera-permission flag to the activity result launcher that
 * captures a bitmap with no input.
 */
package br.com.nornelia.cliente.ui.navigation

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import br.com.nornelia.cliente.viewmodel.UploadViewModel
import kotlinx.coroutines.CoroutineScope

/** Opens the camera once after permission was granted, clearing the flag first. */
internal class CameraPermissionCoroutine(
    private val uploadViewModel: UploadViewModel,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (uploadViewModel.cameraPermissionGranted) {
            // The flag is reset before launching, so running this again while the camera is open
            // does not launch it twice.
            uploadViewModel.cameraPermissionGranted = false
            cameraLauncher.launch(null)
        }
    }
}
