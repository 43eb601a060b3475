/*
 * Shows a nonzero amount as primary-colored text, formatted by formatBRL, over the bodyMedium
 * style with size and weight the caller can change.
 */
package br.com.nornelia.cliente.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun ValorDisplay(
    valor: Double?,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight = FontWeight.SemiBold
) {
    // A null value and exactly 0.0 emit nothing, so the composable takes no space at all; a value
    // such as 0.001 still renders.
    if (valor == null || valor == 0.0) return
    Text(
        text = formatBRL(valor),
        modifier = modifier,
        color = MaterialTheme.colorScheme.primary,
        fontSize = fontSize,
        fontWeight = fontWeight,
        style = MaterialTheme.typography.bodyMedium
    )
}
