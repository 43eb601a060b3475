/*
 * Draws a monthly quota meter: a caption row with the used/limit counts sits above a thin progress
 * bar whose color goes from green to orange to red as usage grows. Nothing is drawn when the quota
 * is null. The bar's fill comes from percentUsed, while the text shows monthUsed and monthLimit as
 * they are, so the two are never checked against each other.
 */
package br.com.nornelia.cliente.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.QuotaInfo
import br.com.nornelia.cliente.ui.theme.DcGreen
import br.com.nornelia.cliente.ui.theme.DcOrange
import br.com.nornelia.cliente.ui.theme.DcRed

@Composable
fun QuotaBar(
    quotaInfo: QuotaInfo?,
    modifier: Modifier = Modifier,
) {
    // A null quota emits no UI at all, so the caller's modifier is never applied and no space is
    // reserved.
    quotaInfo ?: return
    // percentUsed is on a 0–100 scale; dividing by 100 and clamping keeps the fill within 0..1,
    // e.g. 135 becomes 1.35 and then 1.0, and a negative value becomes 0.
    val progress = (quotaInfo.percentUsed / 100.0).coerceIn(0.0, 1.0).toFloat()
    // The thresholds are strict: 85 gives 0.85, which is orange, while exactly 90 stays orange and
    // exactly 70 stays green.
    val color = when {
        progress > 0.9 -> DcRed
        progress > 0.7 -> DcOrange
        else -> DcGreen
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(R.string.quota_ai_classifications),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            // These are the raw counts, not values derived from progress.
            Text(
                text = "${quotaInfo.monthUsed}/${quotaInfo.monthLimit}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(4.dp))
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp),
            color = color,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
    }
}
