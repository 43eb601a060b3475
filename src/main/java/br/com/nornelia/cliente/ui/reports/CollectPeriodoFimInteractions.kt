/*
 * Suspends while watching source and calls onPeriodoFimClick once for each completed press.
 */
package br.com.nornelia.cliente.ui.reports

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

internal suspend fun collectPeriodoFimInteractions(
    source: MutableInteractionSource,
    onPeriodoFimClick: () -> Unit
) {
    source.interactions.collect { interaction ->
        if (interaction is PressInteraction.Release) {
            onPeriodoFimClick()
        }
    }
}
