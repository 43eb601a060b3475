/*
 * Suspends while watching source and calls onPeriodoInicioClick once for each press that ends in a
 * release.
 */
package br.com.nornelia.cliente.ui.reports

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

internal suspend fun collectPeriodoInicioInteractions(
    source: MutableInteractionSource,
    onPeriodoInicioClick: () -> Unit
) {
    source.interactions.collect { interaction ->
        if (interaction is PressInteraction.Release) {
            onPeriodoInicioClick()
        }
    }
}
