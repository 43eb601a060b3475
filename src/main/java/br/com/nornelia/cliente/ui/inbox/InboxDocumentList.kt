/*
 * Shows an already filtered inbox as a scrolling list of document cards that fills its surrounding
 * Box. Each card gets its decrypted filename, looked up by document id, and reports taps to the
 * caller's handler.
 */
package br.com.nornelia.cliente.ui.inbox

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.ui.components.DocumentCard

/**
 * A document with no entry in decryptedFilenames gives its card a null filename. The list rejects
 * duplicate keys, so document ids must be unique.
 */
internal class InboxDocumentList(
    private val filteredDocumentos: List<Documento>,
    private val decryptedFilenames: Map<Int, String>,
    private val onDocumentoClick: (Documento) -> Unit,
) {
    /**
     * Because this extends BoxScope, it can only be called inside a Box's content.
     */
    @Composable
    internal fun BoxScope.Content() {
        // Content padding lets rows scroll through the margins instead of being clipped.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // Items are keyed by document id so rows keep their state across refreshes
            items(filteredDocumentos, key = { it.id }) { documento ->
                DocumentCard(
                    documento = documento,
                    decryptedFilename = decryptedFilenames[documento.id],
                    onClick = { onDocumentoClick(documento) },
                )
            }
        }
    }
}
