/*
 * Draws a small rounded badge that marks a document as sent or received. A single call to
 * istEnviado picks the colour, label and icon together. The badge's fill is that same colour at
 * 15% alpha, while the icon and text use it at full strength.
 */
package br.com.nornelia.cliente.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.nornelia.cliente.ui.theme.DcGreen
import br.com.nornelia.cliente.ui.theme.DcOrange

/**
 * Badge de direção: Enviado (laranja) ou Recebido (verde).
 */
@Composable
fun DocumentDirectionBadge(direcao: String?, modifier: Modifier = Modifier) {
    // The direction is classified once and all three choices below read this one flag, so colour,
    // label and icon always agree. For example, "contador_cliente" gives DcGreen, "Recebido" and
    // the received icon, and null gives the same.
    val isEnviado = istEnviado(direcao)
    val color = if (isEnviado) DcOrange else DcGreen
    val label = if (isEnviado) "Enviado" else "Recebido"
    // The auto-mirrored send icon flips in right-to-left layouts; the received icon does not.
    val icon: ImageVector = if (isEnviado) Icons.AutoMirrored.Filled.Send else Icons.Filled.CallReceived

    // Modifier order matters here. Clipping before background keeps the tinted fill inside the
    // rounded corners. Padding after background puts the padding inside the tinted area.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription because the Text next to it already carries the
        // meaning for accessibility.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = color,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = label,
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * True for a document the client sent: a direction starting with "cliente" (`cliente_contador`,
 * `cliente_para_contador`) or `enviado`. `contador_cliente`, null or any other text is received.
 */
fun istEnviado(direcao: String?): Boolean =
    direcao?.startsWith("cliente") == true || direcao == "enviado"
