/*
 * Renders the scrollable body of the pendencias screen as one LazyColumn whose rows depend on the
 * selected segment. The segment header row always comes first and receives both lists and the
 * shared MutableIntState. Segment 0 shows the user's open requests, an optional expiry alert and
 * any office-side open requests. Any other value shows a month navigator and the completed list,
 * with month changes passed out through onMonatWechseln.
 */
package br.com.nornelia.cliente.ui.pendencias

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Anforderung

class PendenciasScreenPullToRefreshContent(
    private val meineOffenen: List<Anforderung>,
    private val erledigte: List<Anforderung>,
    private val onEnviar: (Anforderung) -> Unit,
    private val kanzleiOffen: List<Anforderung>,
    private val onMonatWechseln: (Int) -> Unit,
    private val monatAnzeige: String,
    private val selectedSegment: MutableIntState,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Segmented Control ───────────────────────────────────────────
            item {
                MeineOffenenHeader(meineOffenen, erledigte, selectedSegment)
            }

            // ── Inhalt je nach Segment ──────────────────────────────────────
            if (selectedSegment.intValue == 0) {
                if (meineOffenen.isEmpty()) {
                    item { EmptyStateComposable() }
                } else {
                    // Alert se há docs vencendo em < 5 dias
                    val temVencendo = meineOffenen.any { (it.diasRestantes ?: 999) < 5 }
                    if (temVencendo) {
                        item { AlertVencendoLaufendeItem() }
                    }

                    // Lazy item keys must be unique, so ids within meineOffenen must not repeat;
                    // the office list below uses a prefix to avoid clashing with these raw ids.
                    items(
                        meineOffenen,
                        key = { it.id },
                    ) { anforderung ->
                        AnforderungItem(
                            anforderung = anforderung,
                            onEnviar = onEnviar,
                        )
                    }
                }

                // Kanzlei offen: se houver, mostrar no final
                if (kanzleiOffen.isNotEmpty()) {
                    // This section is appended even when the user's own list is empty, after the
                    // empty-state row.
                    item { SectionHeaderUi(stringResource(R.string.pendencias_from_office_title)) }

                    // These rows get no onEnviar, so no send callback is passed for office-side
                    // requests.
                    items(
                        kanzleiOffen,
                        key = { "kanzlei-${it.id}" },
                    ) { anforderung ->
                        AnforderungItem(
                            anforderung = anforderung,
                        )
                    }
                }
            } else {
                // Tab Erledigt
                item {
                    // The month navigator is shown even when the month has no completed items, so
                    // another month can still be chosen.
                    MonatNavigationHeader(
                        monatAnzeige = monatAnzeige,
                        onMonatWechseln = onMonatWechseln,
                    )
                }

                if (erledigte.isEmpty()) {
                    item { EmptyStateErledigtComposable() }
                } else {
                    items(
                        erledigte,
                        key = { "erledigt-${it.id}" },
                    ) { anforderung ->
                        AnforderungItem(
                            anforderung = anforderung,
                        )
                    }
                }
            }
        }
    }
}
