/*
 * Turns a free-form status string into a rounded, colored pill label. Matching is case-insensitive
 * against known status words, and "failed" shares the red "Rejeitado" badge; any other value is
 * shown grey, with its first letter capitalized.
 */
package br.com.nornelia.cliente.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.nornelia.cliente.ui.theme.DcAccent
import br.com.nornelia.cliente.ui.theme.DcGreen
import br.com.nornelia.cliente.ui.theme.DcOrange
import br.com.nornelia.cliente.ui.theme.DcRed

@Composable
fun StatusBadge(
    status: String?,
    modifier: Modifier = Modifier,
) {
    // For the fallback, "em_analise" would display as "Em_analise", and a null status shows a
    // dash.
    val (bgColor, label) = when (status?.lowercase()) {
        "recebido" -> DcGreen to "Recebido"
        "confirmado" -> DcGreen to "Confirmado"
        "novo" -> DcAccent to "Novo"
        "lido" -> Color(0xFF8E8E93) to "Lido"
        "enviado" -> DcOrange to "Enviado"
        "assinado" -> DcGreen to "Assinado"
        "pendente" -> DcOrange to "Pendente"
        "rejeitado", "failed" -> DcRed to "Rejeitado"
        else -> Color(0xFF8E8E93) to (status?.replaceFirstChar { it.uppercase() } ?: "—")
    }

    // Clip comes before background so the fill follows the rounded corners, and padding comes
    // after it so the padding stays inside the colored area.
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor.copy(alpha = 0.85f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
