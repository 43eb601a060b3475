/*
 * Shows a document that the view model has decrypted. The first composable collects the view
 * model's flows and hands plain values to the second, which shows a spinner, an error text, a PDF
 * as a list of pages, or an image. PDF pages are rendered off the main thread through pdfSeiten.
 * Images are decoded with BitmapFactory and remembered per byte array, so recomposition does not
 * decode them again.
 */
package br.com.nornelia.cliente.ui.acervo

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.ui.documents.pdfSeiten
import br.com.nornelia.cliente.viewmodel.AcervoViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The document [vm] opens, in the viewer. The viewer opens before openDoc arrives; isOpening and
 * openError cover that gap. Back runs [onBack], then closes the document.
 */
@Composable
fun AcervoDocViewerScreen(vm: AcervoViewModel, onBack: () -> Unit) {
    val openDoc by vm.openDoc.collectAsState()
    val isOpening by vm.isOpening.collectAsState()
    val openError by vm.openError.collectAsState()
    // When openDoc is null, every document field arrives as null, so with no load running and no
    // error the screen shows the unavailable text.
    AcervoDocViewerScreen(
        filename = openDoc?.filename,
        data = openDoc?.data,
        mimeType = openDoc?.mimeType,
        isLoading = isOpening,
        error = openError,
        onBack = {
            onBack()
            vm.closeDocument()
        }
    )
}

/**
 * Shows one decrypted acervo document: a PDF page by page, or an image.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AcervoDocViewerScreen(
    filename: String?,
    data: ByteArray?,
    mimeType: String?,
    isLoading: Boolean,
    error: String?,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(filename.orEmpty(), maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Branch order sets priority: a running load hides any error or data, and an error
            // hides data. For example, isLoading = false, error = null and data = null gives
            // docdetail_unavailable.
            when {
                isLoading -> CircularProgressIndicator()
                error != null -> ViewerMessage(error)
                data == null -> ViewerMessage(stringResource(R.string.docdetail_unavailable))
                // The type is compared exactly, so a value such as "APPLICATION/PDF" or one with
                // parameters falls through to the unsupported-type text.
                mimeType == "application/pdf" -> PdfPages(data)
                mimeType?.startsWith("image/") == true -> {
                    // decodeByteArray gives null for bytes it cannot decode, which leads to the
                    // image error text. The remember key is the array itself, and arrays compare
                    // by reference, so only a new array instance decodes again.
                    val image = remember(data) { BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap() }
                    if (image == null) ViewerMessage(stringResource(R.string.docdetail_image_error))
                    else Image(image, filename, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                else -> ViewerMessage(stringResource(R.string.docdetail_unsupported_type))
            }
        }
    }
}

@Composable
private fun ViewerMessage(text: String) {
    // Every message, including the unavailable and unsupported texts, uses the error colour.
    Text(text, modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error)
}

/**
 * Renders every page to a bitmap off the main thread. A renderer that fails (a broken file, or a
 * host without PdfRenderer) gives the PDF error text.
 */
@Composable
private fun PdfPages(data: ByteArray) {
    val context = LocalContext.current
    // A null value means rendering has not finished. The producer restarts whenever a different
    // data array arrives.
    val pages by produceState<Result<List<ImageBitmap>>?>(null, data) {
        // runCatching turns any exception from pdfSeiten into a failed Result, which the branch
        // below shows as the PDF error text.
        value = withContext(Dispatchers.IO) { runCatching { pdfSeiten(context, data) } }
    }
    // The delegated state is copied into a local so the checks below can smart-cast it.
    val result = pages
    when {
        result == null -> CircularProgressIndicator()
        result.isFailure -> ViewerMessage(stringResource(R.string.docdetail_pdf_error))
        else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // getOrThrow cannot throw here, because a failed result was handled by the branch
            // above.
            items(result.getOrThrow()) { page ->
                Image(page, null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
            }
        }
    }
}
