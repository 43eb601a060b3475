/*
 * Renders the company's records screen as a single scrolling list whose state all comes from the
 * caller. The list holds an optional error item with retry, then the completeness summary or its
 * spinner, a documentation heading, and then the groups, a spinner or an empty message.
 * Completeness and groups have separate loading flags, so each part can show its own spinner while
 * the other is already shown. The list-building helpers acervoError, acervoGroups and EmptyMessage
 * are internal and are also used by PessoaDocsScreen. acervoGroups takes a trailing slot so
 * callers can add per-document actions.
 */
package br.com.nornelia.cliente.ui.acervo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.AcervoCategoriaGroup
import br.com.nornelia.cliente.model.AcervoCompleteness
import br.com.nornelia.cliente.model.AcervoDocumento
import br.com.nornelia.cliente.ui.components.DokumentSymbol
import br.com.nornelia.cliente.ui.components.formatDate
import kotlin.math.abs

/**
 * The company's permanent records: how complete they are, then the documents by category.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmpresaAcervoScreen(
    completeness: AcervoCompleteness?,
    groups: List<AcervoCategoriaGroup>,
    isLoadingCompleteness: Boolean,
    isLoadingGroups: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onOpenDocument: (AcervoDocumento) -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.acervo_company_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The error item is emitted first, whatever the loading flags are, so it always sits
            // above both sections.
            acervoError(error, onRetry)
            // If completeness is null and not loading, nothing is shown for it, not even the
            // heading.
            if (isLoadingCompleteness) {
                item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            } else if (completeness != null) {
                item { CompletenessSection(completeness) }
            }
            item { SectionTitle(stringResource(R.string.acervo_documentation), Modifier.padding(horizontal = 16.dp)) }
            if (isLoadingGroups) {
                item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            } else if (groups.isEmpty() && error == null) {
                item { EmptyMessage(R.string.acervo_empty_title, R.string.acervo_empty_message) }
            }
            // Groups are emitted only after loading; an empty list emits no items, which is why
            // the empty message above is needed.
            if (!isLoadingGroups) acervoGroups(groups, onOpenDocument)
        }
    }
}

@Composable
private fun CompletenessSection(c: AcervoCompleteness) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.acervo_required), style = MaterialTheme.typography.titleMedium)
        // The text shows present out of required, for example 3 and 5.
        Text(stringResource(R.string.acervo_required_progress, c.totalPresent, c.totalRequired))
        LinearProgressIndicator(
            progress = { (c.percentage / 100f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth()
        )
        // Each of the three lists is shown, heading included, only when it has entries.
        if (c.missing.isNotEmpty()) {
            SectionTitle(stringResource(R.string.acervo_pending_docs))
            c.missing.forEach { LineWithNote(it.tipoNome, it.categoriaNome) }
        }
        if (c.expiringSoon.isNotEmpty()) {
            SectionTitle(stringResource(R.string.acervo_expiring_soon))
            c.expiringSoon.forEach {
                LineWithNote(
                    it.tipoNome,
                    pluralStringResource(R.plurals.acervo_days_remaining, it.diasRestantes, it.diasRestantes)
                )
            }
        }
        if (c.expired.isNotEmpty()) {
            SectionTitle(stringResource(R.string.acervo_expired_docs))
            // An expired document's dias_restantes is zero or negative; the text counts days past.
            c.expired.forEach {
                // For example, -4 becomes 4, and the plural form is chosen for 4.
                val overdue = abs(it.diasRestantes)
                LineWithNote(
                    it.tipoNome,
                    pluralStringResource(R.plurals.acervo_overdue_days, overdue, overdue),
                    MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

/**
 * The error text with a retry button, as one list item; nothing when there is no error.
 */
internal fun LazyListScope.acervoError(error: String?, onRetry: () -> Unit) {
    // With no error the scope gets no item at all.
    if (error == null) return
    item {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(error, color = MaterialTheme.colorScheme.error)
            Button(onClick = onRetry) { Text(stringResource(R.string.retry)) }
        }
    }
}

/**
 * Each category as a header (its icon, name and count) followed by its documents.
 */
internal fun LazyListScope.acervoGroups(
    groups: List<AcervoCategoriaGroup>,
    onOpenDocument: (AcervoDocumento) -> Unit,
    trailing: @Composable (AcervoDocumento) -> Unit = {}
) {
    groups.forEach { group ->
        item(key = "g_" + group.codigo) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(DokumentSymbol.symbol(group.icon), null, tint = DokumentSymbol.farbe(group.codigo))
                Text(group.nome, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                // The count is the number of documents in the group as received, not a separate
                // total.
                Text(stringResource(R.string.acervo_doc_count, group.documentos.size), style = MaterialTheme.typography.bodySmall)
            }
        }
        items(group.documentos) { doc ->
            Row(
                Modifier.fillMaxWidth().clickable { onOpenDocument(doc) }.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(doc.displayDescricao, style = MaterialTheme.typography.bodyLarge)
                    // A document without dataValidade gets no validity line.
                    doc.dataValidade?.let {
                        Text(stringResource(R.string.acervo_validity, formatDate(it)), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The default trailing lambda draws nothing, so callers without actions get plain
                // rows.
                trailing(doc)
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier.padding(top = 8.dp)) {
    Text(text, style = MaterialTheme.typography.titleSmall, modifier = modifier)
}

@Composable
private fun LineWithNote(text: String, note: String, noteColor: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    // The weight on the main text lets the note keep its own width while the main text takes and
    // wraps in the rest.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(text, modifier = Modifier.weight(1f))
        Text(note, color = noteColor, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A title and a message for an empty list.
 */
@Composable
internal fun EmptyMessage(titleRes: Int, messageRes: Int) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(titleRes), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(messageRes), style = MaterialTheme.typography.bodyMedium)
    }
}
