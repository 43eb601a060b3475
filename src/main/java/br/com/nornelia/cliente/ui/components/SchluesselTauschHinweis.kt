/*
 * Shows a warning card saying a key exchange is still pending, with a button to check again. While
 * the card is in composition, a coroutine calls SchluesselStatus.pruefen for the given empresaIds
 * every 20 seconds. The button runs the same call on demand and is disabled while
 * SchluesselStatus.prueftGerade is true.
 */
package br.com.nornelia.cliente.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.service.SchluesselStatus
import br.com.nornelia.cliente.ui.theme.DcWarning

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Hinweis auf einen noch offenen Schluesseltausch; prueft den
// Schluesselstatus regelmaessig und auf Knopfdruck erneut
@Composable
fun SchluesselTauschHinweis(
    empresaIds: Collection<Int>,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a check started by the button is cancelled if the
    // card leaves the screen.
    val scope = rememberCoroutineScope()

    // Alle 20 Sekunden den Schluesselstatus erneut pruefen
    LaunchedEffect(empresaIds) {
        // The loop has no exit of its own. It stops only when the effect is cancelled, either when
        // the card leaves composition or when empresaIds changes and the effect restarts with the
        // new ids.
        while (true) {
            // The wait comes before the call, so the first automatic check runs 20 seconds after
            // the card appears, not immediately.
            delay(20_000)
            SchluesselStatus.pruefen(context, empresaIds)
        }
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            // zu Testzwecken
            .testTag("dc.schluessel.offen"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = DcWarning.copy(alpha = 0.10f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // The icon is decorative and has no content description, because the title text
                // below carries the meaning.
                Icon(
                    imageVector = Icons.Default.Key,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DcWarning
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives the text column whatever width remains after the 20 dp icon and
                // the 10 dp spacer, so long text wraps instead of pushing past the card edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = stringResource(R.string.key_exchange_pending_title),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.key_exchange_pending_text),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // This value is read at composition time, so the button's enabled state reflects
            // prueftGerade as of the last recomposition.
            val prueft = SchluesselStatus.prueftGerade
            TextButton(
                onClick = {
                    scope.launch {
                        // The same context and ids as the timed loop are used, so a manual check
                        // covers the same set of companies.
                        SchluesselStatus.pruefen(context, empresaIds)
                    }
                },
                // Taste deaktivieren, wenn der Check gerade laeuft
                enabled = !prueft,
                modifier = Modifier.testTag("dc.schluessel.pruefen")
            ) {
                Text(stringResource(R.string.key_exchange_check_again))
            }
        }
    }
}
