package br.com.nornelia.cliente.ui.documents

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.text.format.Formatter
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.ui.components.formatBRL
import br.com.nornelia.cliente.ui.components.formatDate
import br.com.nornelia.cliente.ui.components.istEnviado

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Statuses of a document whose receipt is already confirmed. */
private val BESTAETIGT = setOf("recebido", "confirmed", "acknowledged")

/**
 * One document: its data, the decrypted content (PDF pages, a zoomable image, or "open externally"
 * for other types), confirm receipt for a received document and the return reason of a rejected one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentDetailScreen(
    doc: Documento,
    docData: ByteArray?,
    mimeType: String?,
    filename: String?,
    isLoading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    onRequestDocument: () -> Unit,
) {
    // Fetched once per document; bytes still held from an earlier visit are shown as they are.
    LaunchedEffect(doc.id) { if (docData == null) onRequestDocument() }
    val context = LocalContext.current
    val mime = mimeType ?: doc.arquivoMime
    val oeffnen: () -> Unit = {
        if (docData != null) oeffneExtern(context, docData, mime, filename ?: doc.arquivoNome ?: "documento_${doc.id}")
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.docdetail_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(doc.docTipoNome ?: stringResource(R.string.doc_fallback_title), style = MaterialTheme.typography.titleLarge)
            doc.displayDescricao?.takeIf { it.isNotBlank() }?.let { Text(it) }
            if (doc.isE2EEncrypted) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(14.dp))
                    Text(stringResource(R.string.e2ee_badge), style = MaterialTheme.typography.labelMedium)
                }
            }
            doc.criadoEm?.let { Feld(R.string.docdetail_date, formatDate(it)) }
            doc.displayValor?.let { Feld(R.string.docdetail_value, formatBRL(it)) }
            doc.vencimento?.let { Feld(R.string.docdetail_due_date, formatDate(it)) }
            (docData?.size ?: doc.fileSize ?: doc.arquivoTamanho)?.let {
                Feld(R.string.docdetail_size, Formatter.formatShortFileSize(context, it.toLong()))
            }
            (filename ?: doc.arquivoNome)?.let { Feld(R.string.docdetail_file, it) }

            val motivo = doc.rejeitadoMotivo
            if (doc.status == "rejeitado" && !motivo.isNullOrBlank()) {
                Text(stringResource(R.string.docdetail_return_reason), color = MaterialTheme.colorScheme.error)
                Text(motivo, color = MaterialTheme.colorScheme.error)
            }
            if (!istEnviado(doc.direcao) && doc.status !in BESTAETIGT) {
                Button(onClick = onConfirm) { Text(stringResource(R.string.docdetail_confirm_receipt)) }
            }

            when {
                docData != null && mime == "application/pdf" -> PdfSeiten(docData, oeffnen)
                docData != null && mime?.startsWith("image/") == true -> ZoomBild(docData, oeffnen)
                docData != null -> Fehler(R.string.docdetail_unsupported_type, oeffnen)
                isLoading -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(20.dp))
                    Text(stringResource(R.string.docdetail_loading))
                }
                error != null -> {
                    Text(error, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = onRequestDocument) { Text(stringResource(R.string.retry)) }
                }
                else -> Text(stringResource(R.string.docdetail_unavailable))
            }
        }
    }
}

@Composable
private fun Feld(label: Int, wert: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(label), style = MaterialTheme.typography.labelLarge)
        Text(wert)
    }
}

/** A message about the content, with the button that opens it in another app. */
@Composable
private fun Fehler(text: Int, oeffnen: () -> Unit) {
    Text(stringResource(text))
    OutlinedButton(onClick = oeffnen) { Text(stringResource(R.string.docdetail_open_external)) }
}

/**
 * The PDF page by page, rendered off the main thread. When PdfRenderer fails (a damaged file, or a
 * host without its native part) the error and "open externally" are shown instead.
 */
@Composable
private fun PdfSeiten(data: ByteArray, oeffnen: () -> Unit) {
    val context = LocalContext.current
    val seiten by produceState<Result<List<ImageBitmap>>?>(null, data) {
        value = withContext(Dispatchers.IO) { runCatching { pdfSeiten(context, data) } }
    }
    val ergebnis = seiten
    when {
        ergebnis == null -> CircularProgressIndicator()
        ergebnis.isSuccess -> ergebnis.getOrThrow().forEach { seite ->
            Image(seite, contentDescription = null, modifier = Modifier.fillMaxWidth())
        }
        else -> Fehler(R.string.docdetail_pdf_error, oeffnen)
    }
}

/** Each page as a bitmap at twice its size in points. */
internal fun pdfSeiten(context: Context, data: ByteArray): List<ImageBitmap> {
    // PdfRenderer needs a seekable file; the plaintext copy is deleted as soon as it is open.
    val datei = File.createTempFile("pdf", null, context.cacheDir)
    val fd = try {
        datei.writeBytes(data)
        ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY)
    } finally {
        datei.delete()
    }
    return PdfRenderer(fd).use { renderer ->
        List(renderer.pageCount) { i ->
            renderer.openPage(i).use { page ->
                val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(android.graphics.Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap.asImageBitmap()
            }
        }
    }
}

/** The image, zoomed with two fingers and moved while zoomed (handleZoomGestures). */
@Composable
private fun ZoomBild(data: ByteArray, oeffnen: () -> Unit) {
    val bild = remember(data) { BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap() }
    val scale = remember { mutableStateOf(1f) }
    val offsetX = remember { mutableStateOf(0f) }
    val offsetY = remember { mutableStateOf(0f) }
    if (bild == null) {
        Fehler(R.string.docdetail_image_error, oeffnen)
    } else {
        Image(
            bild,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds()
                .pointerInput(Unit) { awaitEachGesture { handleZoomGestures(scale, offsetX, offsetY) } }
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                    translationX = offsetX.value
                    translationY = offsetY.value
                },
        )
    }
}

/**
 * Writes the decrypted bytes to cacheDir/open and hands them to another app through the
 * FileProvider, with read permission on that one file.
 */
private fun oeffneExtern(context: Context, data: ByteArray, mimeType: String?, name: String) {
    val datei = File(context.cacheDir, "open").apply { mkdirs() }.resolve(File(name).name)
    datei.writeBytes(data)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", datei)
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mimeType ?: "*/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, context.getString(R.string.docdetail_unsupported_type), Toast.LENGTH_SHORT).show()
    }
}
