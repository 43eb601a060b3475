/*
 * Shows a single welcome page built from an OnboardingPage value and finishes through the caller's
 * callback.
 */
package br.com.nornelia.cliente.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import br.com.nornelia.cliente.R

/** Eine Seite des Onboardings. */
private data class OnboardingPage(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
)

/** The welcome page; the start button calls [onFinish]. */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    /**
     * The page is rebuilt from string resources on each composition and is the only one shown.
     */
    val page = OnboardingPage(
        icon = Icons.Filled.Lock,
        title = stringResource(R.string.onboarding_title),
        subtitle = stringResource(R.string.onboarding_subtitle),
    )
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        // The icon is decorative, so it has no content description; the title and subtitle carry
        // the text.
        Icon(page.icon, contentDescription = null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
        Text(page.title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Text(page.subtitle, textAlign = TextAlign.Center)
        // This is the only action; the caller decides what finishing means.
        Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.onboarding_start))
        }
    }
}
