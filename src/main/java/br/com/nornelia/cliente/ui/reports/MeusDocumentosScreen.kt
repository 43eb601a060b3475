package br.com.nornelia.cliente.ui.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.ui.components.DocumentCard
import br.com.nornelia.cliente.ui.components.formatBRL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The filtered document list with its total value and count. The filters are drawn by
 * [MeusDocumentosContent]; an empty type there stands for all types (null here).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeusDocumentosScreen(
    docTypes: List<String>,
    selectedDocType: String?,
    periodoInicio: String,
    periodoFim: String,
    reportDocumentos: List<Documento>,
    reportTotalValor: Double,
    reportTotalCount: Int,
    isLoading: Boolean,
    errorMessage: String?,
    onDocTypeChange: (String?) -> Unit,
    onPeriodoInicioChange: (String) -> Unit,
    onPeriodoFimChange: (String) -> Unit,
    onLoadDocumentos: () -> Unit,
    onBack: () -> Unit
) {
    val docTypeExpanded = remember { mutableStateOf(false) }
    // Which period field the date picker fills: the start's or the end's callback, or none.
    var pickFor by remember { mutableStateOf<((String) -> Unit)?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.reports_my_documents)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item {
                MeusDocumentosContent(
                    onLoadDocumentos = onLoadDocumentos,
                    docTypeExpanded = docTypeExpanded,
                    selectedDocType = selectedDocType ?: "",
                    onDocTypeSelected = { onDocTypeChange(it.ifEmpty { null }) },
                    docTypes = docTypes,
                    periodoInicio = periodoInicio,
                    periodoFim = periodoFim,
                    onPeriodoInicioClick = { pickFor = onPeriodoInicioChange },
                    onPeriodoFimClick = { pickFor = onPeriodoFimChange }
                )()
            }
            val rowModifier = Modifier.padding(horizontal = 16.dp)
            errorMessage?.let { item { Text(it, rowModifier, color = MaterialTheme.colorScheme.error) } }
            when {
                isLoading -> item { CircularProgressIndicator(rowModifier) }
                reportDocumentos.isEmpty() -> item { Text(stringResource(R.string.reports_no_documents), rowModifier) }
                else -> {
                    item {
                        Column(rowModifier) {
                            Text(stringResource(R.string.acervo_doc_count, reportTotalCount))
                            Text(
                                stringResource(R.string.reports_total_value, formatBRL(reportTotalValor)),
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                    }
                    items(reportDocumentos) { doc ->
                        DocumentCard(documento = doc, onClick = {}, modifier = rowModifier)
                    }
                }
            }
        }
    }
    pickFor?.let { onPick ->
        val state = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { pickFor = null },
            confirmButton = {
                TextButton(onClick = {
                    // The picker gives midnight UTC of the chosen day; the filter takes yyyy-MM-dd.
                    state.selectedDateMillis?.let {
                        onPick(SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(it))
                    }
                    pickFor = null
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { pickFor = null }) { Text(stringResource(R.string.cancel)) } }
        ) { DatePicker(state) }
    }
}

/**
 * The type field and its menu: "all types" (an empty string) first, then the listed types.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.DocTypeMenuItems(
    selectedDocType: String,
    expanded: MutableState<Boolean>,
    onDocTypeSelected: (String) -> Unit,
    docTypes: List<String>
) {
    val allTypes = stringResource(R.string.reports_all_types)
    OutlinedTextField(
        value = selectedDocType.ifEmpty { allTypes },
        onValueChange = {},
        readOnly = true,
        label = { Text(stringResource(R.string.reports_doc_type)) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable)
    )
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        (listOf("") + docTypes).forEach { tipo ->
            DropdownMenuItem(
                text = { Text(tipo.ifEmpty { allTypes }) },
                onClick = {
                    onDocTypeSelected(tipo)
                    expanded.value = false
                }
            )
        }
    }
}
