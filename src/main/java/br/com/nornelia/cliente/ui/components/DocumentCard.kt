/*
 * Renders one document as a Compose list row and holds the formatting helpers it uses.
 * DocumentCard reads a Documento, picks an accent color and icon, then stacks several lines: title
 * with StatusBadge, optional value, description, filename, rejection reason, date with a direction
 * badge, and competence with id. StatusBadge and the direction badge test the same direction
 * strings, each in two spellings, so a document's labels and colors depend on its direction as
 * well as its status. documentIcon maps a type code to a Material icon when no explicit icon is
 * set. formatBRL and formatDate turn raw amounts and timestamps into Brazilian display forms.
 */
package br.com.nornelia.cliente.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Documento
import br.com.nornelia.cliente.ui.theme.DcBlue
import br.com.nornelia.cliente.ui.theme.DcWarning

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Draws a full-width clickable row for one document, and onClick fires on a tap anywhere in it.
 * decryptedFilename, when given, is shown in place of the stored file name, so a caller holding a
 * decrypted name can pass it without changing the Documento.
 */
@Composable
fun DocumentCard(
    documento: Documento,
    decryptedFilename: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isGuia = documento.isGuia
    // The first matching branch wins: a category color from DokumentSymbol.farbe, then the warning
    // color for guides, then warning for the direction values cliente_contador or
    // cliente_para_contador, otherwise blue. For example, a guide that also has a category takes
    // the category color. The result tints the icon and, at 12% alpha, its rounded tile.
    val iconColor = when {
        documento.docTipoCategoria != null -> DokumentSymbol.farbe(documento.docTipoCategoria)
        isGuia -> DcWarning
        documento.direcao == "cliente_contador" || documento.direcao == "cliente_para_contador" -> DcWarning
        else -> DcBlue
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Icon with colored background
        Box(
            modifier = Modifier
                .padding(top = 2.dp)
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(iconColor.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // Follows the same precedence as the color: an explicit docTipoIcon goes through
            // DokumentSymbol.symbol, and otherwise documentIcon maps the type code, falling back
            // to a generic icon for a null or unknown code.
            Icon(
                imageVector = if (documento.docTipoIcon != null)
                    DokumentSymbol.symbol(documento.docTipoIcon)
                else
                    documentIcon(documento.docTipoCodigo),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = iconColor
            )
        }

        // Content
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.weight(1f)
        ) {
            // Title + Status
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the title the remaining width, so the status badge keeps its
                // natural size at the right. A missing type name shows the localized fallback
                // title.
                Text(
                    text = documento.docTipoNome ?: stringResource(R.string.doc_fallback_title),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                // A null status is treated as "novo". StatusBadge then shows it as sent for a sent
                // direction, and as new for a received direction or no known direction.
                StatusBadge(status = documento.status ?: "novo", direcao = documento.direcao)
            }

            // Valor, highlighted with the warning color for guides
            if (documento.hasRelevantValor && documento.displayValor != null) {
                // Both checks must pass. Leaving the Text out entirely, rather than drawing an
                // empty one, also avoids an extra 2 dp gap in the column.
                Text(
                    text = formatBRL(documento.displayValor),
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = if (isGuia) DcWarning else MaterialTheme.colorScheme.onSurface
                )
            }

            // Description
            documento.displayDescricao?.takeIf { it.isNotBlank() }?.let { desc ->
                Text(
                    text = desc,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            // Filename / E2E placeholder
            val filename = decryptedFilename
                ?: documento.arquivoNome
                ?: if (documento.isE2EEncrypted) stringResource(R.string.doc_fallback_file_e2e) else ""
            // The line is hidden only when there is no decrypted name, no stored name, and the
            // document is not E2E encrypted. An encrypted document with no name shows the
            // localized placeholder instead.
            if (filename.isNotEmpty()) {
                Text(
                    text = filename,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Rejection reason inline (only for rejected)
            val motivo = documento.rejeitadoMotivo
            // Shown only for the exact status "rejeitado" with a non-blank reason, so a reason
            // stored under any other status stays hidden. It uses the same red as the returned
            // status badge.
            if (documento.status == "rejeitado" && !motivo.isNullOrBlank()) {
                Row(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFDC2626).copy(alpha = 0.1f))
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFFDC2626)
                    )
                    Column {
                        Text(
                            text = stringResource(R.string.docdetail_return_reason),
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                            color = Color(0xFFDC2626)
                        )
                        // Long reasons are cut to three lines with an ellipsis, which keeps a
                        // single document from stretching its row without limit.
                        Text(
                            text = motivo,
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFFDC2626),
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            // Date + direction badge
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Without a creation date, only the direction badge remains in this row.
                // formatDate returns the raw string unchanged when none of its patterns parse.
                documento.criadoEm?.let { date ->
                    Text(
                        text = formatDate(date),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        maxLines = 1,
                        softWrap = false
                    )
                }
                // Direction badge
                when (documento.direcao) {
                    "contador_cliente", "contador_para_cliente" -> {
                        // Both spellings of the contador-to-cliente direction share this badge.
                        DirectionBadge(stringResource(R.string.doc_received), DcBlue)
                    }
                    "cliente_contador", "cliente_para_contador", "enviado" -> {
                        // "enviado" as a direction value also counts as sent here, matching isSent
                        // in StatusBadge. A null or unlisted direction draws no badge at all.
                        DirectionBadge(stringResource(R.string.status_sent), DcWarning)
                    }
                }
            }

            // Competencia + ID
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // take(7) keeps the first seven characters, so "2024-03-15" becomes "2024-03". A
                // null competence still emits an empty Text, which lets SpaceBetween keep the id
                // pinned to the right edge.
                Text(
                    text = documento.competencia?.take(7) ?: "",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
                Text(
                    text = "#${documento.id}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
            }
        }
    }
}

@Composable
private fun DirectionBadge(text: String, color: Color) {
    // Pill label at a fixed 10 sp, with its own text color at 10% alpha as the background.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        ),
        color = color,
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.1f))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Maps a status string and an optional direction to a localized label and a color pair, drawn as a
 * pill. Direction is tested first, so the same status can read differently. For example,
 * "recebido" shows status_viewed for a sent document but doc_received for a received one or one
 * with no direction.
 */
@Composable
fun StatusBadge(status: String, direcao: String? = null) {
    val isSent = direcao == "cliente_contador" || direcao == "cliente_para_contador" || direcao == "enviado"
    val isReceived = direcao == "contador_cliente" || direcao == "contador_para_cliente"

    val textRes: Int
    val bgColor: Color
    val textColor: Color

    // The first true branch wins. Every status with a sent direction ends in one of the first four
    // branches, so the status-only branches below serve received documents whose status is not
    // handled above, and documents with no known direction. For example, a received "aprovado"
    // reaches the approved branch, while a sent "pendente" reads as sent.
    when {
        isSent && (status == "rejeitado") -> {
            textRes = R.string.status_returned
            bgColor = Color(0xFFDC2626).copy(alpha = 0.12f)
            textColor = Color(0xFFDC2626)
        }
        isSent && (status == "confirmed" || status == "acknowledged" || status == "aprovado") -> {
            textRes = R.string.status_confirmed
            bgColor = Color(0xFF16A34A).copy(alpha = 0.12f)
            textColor = Color(0xFF16A34A)
        }
        isSent && (status == "downloaded" || status == "recebido") -> {
            textRes = R.string.status_viewed
            bgColor = Color(0xFF9333EA).copy(alpha = 0.12f)
            textColor = Color(0xFF9333EA)
        }
        isSent -> {
            textRes = R.string.status_sent
            bgColor = Color(0xFF0D9488).copy(alpha = 0.12f)
            textColor = Color(0xFF0D9488)
        }
        // For a received document, "enviado" counts as new rather than sent.
        isReceived && (status == "novo" || status == "uploaded" || status == "enviado") -> {
            textRes = R.string.status_new
            bgColor = DcBlue.copy(alpha = 0.12f)
            textColor = DcBlue
        }
        isReceived && (status == "confirmed" || status == "acknowledged" || status == "recebido") -> {
            textRes = R.string.doc_received
            bgColor = Color(0xFF16A34A).copy(alpha = 0.12f)
            textColor = Color(0xFF16A34A)
        }
        status == "novo" || status == "uploaded" -> {
            textRes = R.string.status_new
            bgColor = DcBlue.copy(alpha = 0.12f)
            textColor = DcBlue
        }
        status == "pendente" -> {
            textRes = R.string.doc_pending
            bgColor = DcWarning.copy(alpha = 0.12f)
            textColor = DcWarning
        }
        status == "downloaded" -> {
            textRes = R.string.status_downloaded
            bgColor = Color(0xFF9333EA).copy(alpha = 0.12f)
            textColor = Color(0xFF9333EA)
        }
        status == "confirmed" || status == "acknowledged" || status == "recebido" -> {
            textRes = R.string.doc_received
            bgColor = Color(0xFF16A34A).copy(alpha = 0.12f)
            textColor = Color(0xFF16A34A)
        }
        status == "enviado" -> {
            textRes = R.string.status_sent
            bgColor = Color(0xFF0D9488).copy(alpha = 0.12f)
            textColor = Color(0xFF0D9488)
        }
        status == "aprovado" -> {
            textRes = R.string.status_approved
            bgColor = Color(0xFF16A34A).copy(alpha = 0.12f)
            textColor = Color(0xFF16A34A)
        }
        status == "rejeitado" -> {
            textRes = R.string.status_returned
            bgColor = Color(0xFFDC2626).copy(alpha = 0.12f)
            textColor = Color(0xFFDC2626)
        }
        else -> {
            // Zero marks an unknown status. It matches no id in displayText, so the raw status is
            // shown with its first letter upper-cased, as in "arquivado" becoming "Arquivado", in
            // gray.
            textRes = 0
            bgColor = Color.Gray.copy(alpha = 0.12f)
            textColor = Color.Gray
        }
    }

    // Each non-zero id chosen above has its own branch here, so only textRes 0 reaches else. A new
    // id added above also needs a branch here, or it falls back to the raw status text.
    val displayText = when (textRes) {
        R.string.doc_received -> stringResource(R.string.doc_received)
        R.string.status_new -> stringResource(R.string.status_new)
        R.string.doc_pending -> stringResource(R.string.doc_pending)
        R.string.status_sent -> stringResource(R.string.status_sent)
        R.string.status_approved -> stringResource(R.string.status_approved)
        R.string.status_returned -> stringResource(R.string.status_returned)
        R.string.status_downloaded -> stringResource(R.string.status_downloaded)
        R.string.status_viewed -> stringResource(R.string.status_viewed)
        R.string.status_confirmed -> stringResource(R.string.status_confirmed)
        else -> status.replaceFirstChar { it.uppercase() }
    }

    Text(
        text = displayText,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
        color = textColor,
        modifier = Modifier
            .clip(CircleShape)
            .background(bgColor)
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/**
 * The code is upper-cased before matching, so "nfe" maps like "NFE". Kotlin's uppercase() ignores
 * the device locale, so the match is the same on every device.
 */
fun documentIcon(docTipoCodigo: String?): ImageVector {
    return when (docTipoCodigo?.uppercase()) {
        "NF", "NFE", "NFSE", "NFE_SAIDA", "NFSE_SAIDA", "NFCE" -> Icons.Default.Receipt
        "BOLETO" -> Icons.Default.Payments
        "DARF", "DAS", "GARE", "GPS" -> Icons.Default.AccountBalance
        "EXTRATO", "EXTRATO_BANCARIO" -> Icons.Default.AccountBalanceWallet
        "CONTRATO" -> Icons.Default.Handshake
        "RECIBO" -> Icons.Default.Receipt
        "COMPROVANTE", "COMPROVANTE_PGTO" -> Icons.Default.Verified
        "BALANCETE", "BALANCO", "DRE" -> Icons.Default.BarChart
        "FOLHA", "FOLHA_PAGAMENTO", "FOLHA_RESUMO" -> Icons.Default.Groups
        "HOLERITE" -> Icons.Default.Description
        "CERTIDAO", "CND" -> Icons.Default.WorkspacePremium
        "ALVARA" -> Icons.Default.Badge
        "PROCURACAO" -> Icons.Default.Gavel
        "IR", "IRPF", "IRPJ" -> Icons.Default.Calculate
        "DECORE" -> Icons.AutoMirrored.Filled.TrendingUp
        "NFE_ENTRADA" -> Icons.Default.ShoppingCart
        else -> {
            // An unlisted code starting with "GUIA_", such as "guia_icms", gets the same icon as
            // DARF. A null code reaches this else too, because it matches no string, and like any
            // other code it gets the generic Description icon.
            if (docTipoCodigo?.uppercase()?.startsWith("GUIA_") == true) {
                Icons.Default.AccountBalance
            } else {
                Icons.Default.Description
            }
        }
    }
}

/**
 * Uses pt-BR grouping and decimals, so 1234.5 becomes R$ 1.234,50 and null gives an empty string.
 * A new NumberFormat is made on each call, since these instances hold mutable state.
 */
fun formatBRL(value: Double?): String {
    if (value == null) return ""
    val format = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
    return format.format(value)
}

/**
 * Swaps the first two dash-separated parts, so "2024-03" and "2024-03-15" both give "03/2024". A
 * string without a dash comes back unchanged, and null gives an empty string.
 */
fun formatCompetencia(competencia: String?): String {
    if (competencia == null) return ""
    return try {
        val parts = competencia.split("-")
        if (parts.size >= 2) "${parts[1]}/${parts[0]}" else competencia
    } catch (_: Exception) {
        competencia
    }
}

/**
 * Converts server date strings to dd/MM/yyyy. Null becomes an empty string, and input that matches
 * no pattern comes back unchanged, as "15/03/2024" does.
 */
fun formatDate(dateString: String?): String {
    if (dateString == null) return ""

    // The date-only pattern must stay last. parse reads from the start of the string and ignores
    // trailing text, so if it came first it would accept every full timestamp and skip the UTC
    // handling below.
    val inputFormats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd"
    )

    val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))

    for (fmt in inputFormats) {
        try {
            // A fresh parser for each pattern and call keeps SimpleDateFormat's mutable state
            // unshared. Locale.US makes digit parsing independent of the device locale.
            val sdf = SimpleDateFormat(fmt, Locale.US)
            // Timestamps are read as UTC, but outputFormat keeps the device's default time zone,
            // so a UTC timestamp near midnight can show the neighbouring day. A date alone names
            // no instant and is read in the device's zone, so it shows as the same day. Strings
            // with a numeric offset instead of the literal 'Z' fail the first two patterns and
            // fall through to the date-only one.
            if (fmt != "yyyy-MM-dd") sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(dateString)
            // A failed parse throws and moves on to the next pattern, and the first pattern that
            // parses returns immediately.
            if (date != null) return outputFormat.format(date)
        } catch (_: Exception) {
            // try next format
        }
    }

    return dateString
}
