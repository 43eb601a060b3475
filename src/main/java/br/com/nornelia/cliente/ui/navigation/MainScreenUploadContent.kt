package br.com.nornelia.cliente.ui.navigation

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.ui.upload.UploadScreen
import br.com.nornelia.cliente.viewmodel.UploadViewModel

/**
 * Conteúdo da tela de Upload dentro do painel container.
 */
@Composable
fun MainScreenUploadContent(
    transition: AnimatedContentScope,
    pendingShared: List<Uri>,
    uploadViewModel: UploadViewModel
) {
    val context = LocalContext.current

    // Keyed on Unit, so the reset runs once each time this content enters composition, not on
    // recomposition. It runs before the shared files are added, so it cannot clear their messages.
    LaunchedEffect(Unit) {
        uploadViewModel.resetForNewEntry()
    }

    // Processar arquivos compartilhados externamente
    val geteilt = rememberUpdatedState(pendingShared)
    LaunchedEffect(pendingShared) {
        // Restarts whenever a new list of shared URIs arrives. The files are taken from
        // SharedFileIntake, so the list empties and a later visit adds nothing again.
        addPendingSharedFiles(uploadViewModel, context, geteilt)
    }

    // Tipos de documento para o seletor (carregados uma vez por ViewModel)
    LaunchedEffect(Unit) {
        LoadDocTiposCoroutine(uploadViewModel)(this)
    }

    // ── Launcher de câmera ─────────────────────────────────────────
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Only sets the flag. The effect keyed on it opens the camera once the permission
            // dialog has closed.
            uploadViewModel.cameraPermissionGranted = true
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.upload_camera_permission_required),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            uploadViewModel.addFiles(uris, context)
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        if (bitmap != null) {
            // TakePicturePreview returns a small thumbnail bitmap, or null when the user cancels.
            uploadViewModel.addPhoto(bitmap)
        }
    }

    // Abre a câmera assim que a permissão for concedida
    LaunchedEffect(uploadViewModel.cameraPermissionGranted) {
        // The effect restarts only when the flag changes, so the camera opens once the permission
        // result flips it to true. The flag is cleared before launching, so a later visit does not
        // open the camera again.
        try {
            CameraPermissionCoroutine(uploadViewModel, cameraLauncher)(this)
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.upload_error_open_camera), Toast.LENGTH_SHORT).show()
        }
    }

    UploadScreen(
        queue                      = uploadViewModel.queue,
        recentUploads              = uploadViewModel.recentUploads,
        isUploading                = uploadViewModel.isUploading,
        pendenciaContext           = uploadViewModel.pendenciaContext,
        errorMessage               = uploadViewModel.errorMessage,
        successMessage             = uploadViewModel.successMessage,
        description                = uploadViewModel.description,
        onDescriptionChange        = { uploadViewModel.description = it },
        competenciaEingabe         = uploadViewModel.competenciaEingabe,
        onCompetenciaEingabeChange = { uploadViewModel.competenciaEingabe = it },
        valorEingabe               = uploadViewModel.valorEingabe,
        onValorEingabeChange       = { uploadViewModel.valorEingabe = it },
        onPickFile                 = {
            try {
                // Restricts the picker to PDFs, images and XML. Cancelling yields an empty list,
                // which the callback ignores.
                filePickerLauncher.launch(arrayOf("application/pdf", "image/*", "application/xml", "text/xml"))
            } catch (e: Exception) {
                Toast.makeText(context, context.getString(R.string.upload_error_open_picker), Toast.LENGTH_SHORT).show()
            }
        },
        onTakeCamera               = {
            val hasCameraPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            if (hasCameraPermission) {
                // Launching throws ActivityNotFoundException when no app handles the capture
                // intent, so that case shows a toast instead of crashing.
                try {
                    cameraLauncher.launch(null)
                } catch (e: Exception) {
                    Toast.makeText(context, context.getString(R.string.upload_error_open_camera), Toast.LENGTH_SHORT).show()
                }
            } else {
                // No permission yet, so request it and let the grant callback open the camera
                // instead of launching here.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        },
        onUpload                   = { uploadViewModel.uploadAll() },
        onRemoveItem               = { uploadViewModel.removeItem(it.id) },
        onDocumentoClick           = { },
        onClearPendencia           = { uploadViewModel.clearPendenciaContext() },
        onClearError               = { uploadViewModel.clearError() },
        onClearSuccess             = { uploadViewModel.clearSuccess() },
        docTipos    = uploadViewModel.docTipos,
        selectedTipoId = uploadViewModel.selectedTipoId,
        onSelectTipo = { tipoId -> uploadViewModel.selectTipo(tipoId) }
    )
}
