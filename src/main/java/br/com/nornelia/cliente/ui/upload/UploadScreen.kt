/*
 * Renders the Upload tab as one scrolling list built entirely from its parameters: it keeps no
 * queue or form state of its own, so every pick, edit, removal and send leaves through a callback
 * and comes back as new arguments. Top to bottom it shows optional banners, the two source
 * buttons, the batch-wide type, competência, value and description fields, the queue rows, the
 * send button with its progress bar, and the recent uploads. isUploading turns off the pick
 * buttons, the send button and every row's remove button at once, so the queue cannot be changed
 * from here during a send. The only local state is whether the type menu is open.
 */
package br.com.nornelia.cliente.ui.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.DocTipo
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.model.UploadItem
import br.com.nornelia.cliente.ui.components.DocumentCard

/**
 * The Upload tab: files from the picker or a camera photo, the document type, competência, value
 * and description for the batch, the queue with each item's state, sending with progress, the
 * messages, the recent uploads and the banner of a request opened from Pendências.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadScreen(
    queue: List<UploadItem>,
    recentUploads: List<Documento>,
    isUploading: Boolean,
    pendenciaContext: String?,
    errorMessage: String?,
    successMessage: String?,
    description: String,
    onDescriptionChange: (String) -> Unit,
    competenciaEingabe: String,
    onCompetenciaEingabeChange: (String) -> Unit,
    valorEingabe: String,
    onValorEingabeChange: (String) -> Unit,
    onPickFile: () -> Unit,
    onTakeCamera: () -> Unit,
    onUpload: () -> Unit,
    onRemoveItem: (UploadItem) -> Unit,
    onDocumentoClick: (Documento) -> Unit,
    onClearPendencia: () -> Unit,
    onClearError: () -> Unit,
    onClearSuccess: () -> Unit,
    docTipos: List<DocTipo>,
    selectedTipoId: Int?,
    onSelectTipo: (Int) -> Unit,
) {
    // The Scaffold's inner padding goes onto the list so that its first item starts below the top
    // bar instead of under it.
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.upload_documents_title)) }) }) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The request banner is added only while a Pendências name is given. Its close button
            // only reports through onClearPendencia, so the banner stays until the caller passes
            // null.
            pendenciaContext?.let { nome ->
                item {
                    Hinweis(
                        text = stringResource(R.string.upload_select_for, nome),
                        titel = stringResource(R.string.upload_pendencia),
                        farbe = MaterialTheme.colorScheme.secondaryContainer,
                        onClose = onClearPendencia,
                    )
                }
            }
            // When both messages are set, both banners show, with the error above. Each one closes
            // through its own callback, so clearing one leaves the other in place.
            errorMessage?.let { item { Hinweis(it, null, MaterialTheme.colorScheme.errorContainer, onClearError) } }
            successMessage?.let { item { Hinweis(it, null, MaterialTheme.colorScheme.primaryContainer, onClearSuccess) } }

            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both sources are disabled during a send, so no file can join the queue while
                    // it is being worked through.
                    OutlinedButton(onClick = onPickFile, enabled = !isUploading) {
                        Icon(Icons.Filled.AttachFile, contentDescription = null)
                        Text(stringResource(R.string.upload_choose_files))
                    }
                    OutlinedButton(onClick = onTakeCamera, enabled = !isUploading) {
                        Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                        Text(stringResource(R.string.upload_take_photo))
                    }
                }
            }
            // One type applies to every file in the batch. A null selectedTipoId shows the
            // fallback label.
            item { TipoAuswahl(docTipos, selectedTipoId, onSelectTipo) }
            item {
                // The competência is passed up as typed, with no parsing or masking here. The
                // placeholder only suggests the format.
                OutlinedTextField(
                    value = competenciaEingabe,
                    onValueChange = onCompetenciaEingabeChange,
                    label = { Text(stringResource(R.string.upload_competencia)) },
                    placeholder = { Text(stringResource(R.string.upload_competencia_hint)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                // KeyboardType.Decimal only asks the soft keyboard for a numeric layout. Pasted or
                // hardware-typed text can still contain anything, so the caller has to parse
                // valorEingabe itself.
                OutlinedTextField(
                    value = valorEingabe,
                    onValueChange = onValorEingabeChange,
                    label = { Text(stringResource(R.string.upload_valor)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                // Unlike the two fields above, this one is not singleLine, so a long description
                // wraps over several lines.
                OutlinedTextField(
                    value = description,
                    onValueChange = onDescriptionChange,
                    label = { Text(stringResource(R.string.upload_description_optional)) },
                    placeholder = { Text(stringResource(R.string.upload_description_placeholder)) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            if (queue.isNotEmpty()) {
                item { Text(stringResource(R.string.upload_files), style = MaterialTheme.typography.titleMedium) }
                // Keying each row by item id keeps a row's state tied to its item when others are
                // removed. The ids must be unique within the queue, because LazyColumn throws on
                // duplicate keys.
                items(queue, key = { it.id }) { item -> WarteschlangenZeile(item, !isUploading, onRemoveItem) }
            }
            // The bar counts failed items as done along with sent ones. For example, with 4
            // queued, 1 sent, 1 failed and 1 sending, the bar shows 2/4 = 0.5.
            item {
                if (isUploading) {
                    // Done = sent or failed, out of the whole queue.
                    val fertig = queue.count { it.status == UploadItemStatus.ENVIADO || it.status == UploadItemStatus.ERRO }
                    // The isEmpty guard keeps the progress at 0 instead of the NaN that 0/0 would
                    // give.
                    LinearProgressIndicator(
                        progress = { if (queue.isEmpty()) 0f else fertig.toFloat() / queue.size },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    )
                }
                // The button needs at least one queued item and no send running. Its label carries
                // the queue size, for example the two-file count that the upload tests look for.
                Button(onClick = onUpload, enabled = queue.isNotEmpty() && !isUploading, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        if (isUploading) stringResource(R.string.upload_sending)
                        else stringResource(R.string.upload_send_count, queue.size)
                    )
                }
            }

            if (recentUploads.isNotEmpty()) {
                item { Text(stringResource(R.string.upload_recent), style = MaterialTheme.typography.titleMedium) }
                // Recent uploads are keyed by document id, and each card hands its own document to
                // onDocumentoClick.
                items(recentUploads, key = { it.id }) { doc -> DocumentCard(doc, onClick = { onDocumentoClick(doc) }) }
            }
        }
    }
}

/** The type for the whole batch; with none chosen, the upload falls back to "outros". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TipoAuswahl(docTipos: List<DocTipo>, selectedTipoId: Int?, onSelectTipo: (Int) -> Unit) {
    // This open flag lives only in this composition. When the list item scrolls out and is
    // disposed, it resets to closed.
    var offen by remember { mutableStateOf(false) }
    // This is null both when nothing is selected and when the selected id is not in docTipos. Both
    // cases show the fallback label.
    val gewaehlt = docTipos.firstOrNull { it.id == selectedTipoId }
    ExposedDropdownMenuBox(expanded = offen, onExpandedChange = { offen = it }) {
        // The field is read-only with an empty onValueChange. The PrimaryNotEditable anchor makes
        // a tap on it open the menu instead of the keyboard.
        OutlinedTextField(
            value = gewaehlt?.let { tipoName(it) } ?: stringResource(R.string.upload_other_loose),
            onValueChange = {},
            readOnly = true,
            label = { Text(stringResource(R.string.upload_type)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = offen) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // Dismissing the menu only closes it; the selection stays as it was.
        ExposedDropdownMenu(expanded = offen, onDismissRequest = { offen = false }) {
            // A pick reports the id and closes the menu. The field's text changes only once the
            // caller passes the new selectedTipoId back.
            docTipos.forEach { tipo ->
                DropdownMenuItem(
                    text = { Text(tipoName(tipo)) },
                    onClick = {
                        onSelectTipo(tipo.id)
                        offen = false
                    },
                )
            }
        }
    }
}

/**
 * The label comes from the first non-null name in this order: Portuguese name, then nome, then
 * codigo. For example, with nomePt null and nome set, the row shows nome.
 */
private fun tipoName(tipo: DocTipo): String = tipo.nomePt ?: tipo.nome ?: tipo.codigo

@Composable
private fun WarteschlangenZeile(item: UploadItem, entfernbar: Boolean, onRemoveItem: (UploadItem) -> Unit) {
    // This row is shown for each queued item. The weighted column takes all the width the optional
    // remove button leaves.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.fileName, style = MaterialTheme.typography.bodyMedium)
            Text(
                when (item.status) {
                    UploadItemStatus.PENDENTE -> stringResource(R.string.upload_status_waiting)
                    UploadItemStatus.ENVIANDO -> stringResource(R.string.upload_sending)
                    UploadItemStatus.ENVIADO -> stringResource(R.string.upload_status_sent)
                    // A failed item shows the send-error text with its uploadError filled in, or
                    // an empty string there when the item carries none.
                    UploadItemStatus.ERRO -> stringResource(R.string.upload_error_send_detail, item.uploadError ?: "")
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (item.status == UploadItemStatus.ERRO) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only the item being sent gets a bar, and that bar is indeterminate because no
            // per-file progress is passed in.
            if (item.status == UploadItemStatus.ENVIANDO) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // entfernbar is !isUploading, so during a send the remove button is left out entirely, not
        // just disabled.
        if (entfernbar) {
            IconButton(onClick = { onRemoveItem(item) }) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.remove))
            }
        }
    }
}

/** A banner that can be closed: the request context, an error or a success. */
@Composable
private fun Hinweis(text: String, titel: String?, farbe: Color, onClose: () -> Unit) {
    // The caller picks the container color, which separates the request, error and success
    // banners.
    Card(colors = CardDefaults.cardColors(containerColor = farbe), modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                // The title line appears only for the Pendências banner. The error and success
                // banners pass null and show just their text.
                titel?.let { Text(it, style = MaterialTheme.typography.labelLarge) }
                Text(text)
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
            }
        }
    }
}
