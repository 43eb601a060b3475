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

@Composable
fun StatusBadge(
    status: String?,
    modifier: Modifier = Modifier,
) {
    // Matching ignores case, and a null status falls through to the else branch. "failed" gets the
    // same red "Rejeitado" badge.
    val (bgColor, label) = when (status?.lowercase()) {
        "recebido" -> Color(0xFF30D158) to "Recebido"
        "confirmado" -> Color(0xFF30D158) to "Confirmado"
        "novo" -> Color(0xFF0A84FF) to "Novo"
        "lido" -> Color(0xFF8E8E93) to "Lido"
        "enviado" -> Color(0xFFFF9F0A) to "Enviado"
        "assinado" -> Color(0xFF30D158) to "Assinado"
        "pendente" -> Color(0xFFFF9F0A) to "Pendente"
        "rejeitado", "failed" -> Color(0xFFFF453A) to "Rejeitado"
        else -> Color(0xFF8E8E93) to (status?.replaceFirstChar { it.uppercase() } ?: "—")
    }

    // Clipping comes before the background so the fill has rounded corners. Padding comes after it
    // so the colored area surrounds the text.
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
