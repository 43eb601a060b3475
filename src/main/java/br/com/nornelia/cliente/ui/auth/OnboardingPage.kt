package br.com.nornelia.cliente.ui.auth

import androidx.compose.ui.graphics.vector.ImageVector

/** Eine Seite des Onboardings. */
private data class OnboardingPage(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
)
