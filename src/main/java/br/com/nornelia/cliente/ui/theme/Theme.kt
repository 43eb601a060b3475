/*
 * Builds a light and a dark Material 3 color scheme from the palette constants and wraps content
 * in MaterialTheme using one of them. The composable chooses the scheme from darkTheme and then
 * matches the host window's status bar color and icon contrast to that scheme.
 */
package br.com.nornelia.cliente.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * The primary and secondary containers are 12% alpha tints of their base colors, and any slot not
 * set here keeps the lightColorScheme default.
 */
private val LightColorScheme = lightColorScheme(
    primary = DcAccent, // Acento - botão focus
    onPrimary = Color.White,
    primaryContainer = DcAccent.copy(alpha = 0.12f),
    onPrimaryContainer = DcBlueDark, // Azul - texto escuro
    secondary = DcBlueDark, // Azul - textos principais
    onSecondary = Color.White,
    secondaryContainer = DcBlueDark.copy(alpha = 0.12f),
    onSecondaryContainer = DcBlueDark,
    tertiary = DcPurple, // Roxo - ação secundária
    onTertiary = Color.White,
    background = DcBackground,
    surface = DcSurface, // Branco - cards
    onBackground = Color(0xFF1E293B), // Texto escuro
    onSurface = Color(0xFF1E293B),
    surfaceVariant = Color(0xFFF1F5F9), // Inputs - fundo cinza claro
    onSurfaceVariant = Color(0xFF64748B),
    outline = Color(0xFFCBD5E1), // Bordas inputs
    error = DcRed,
    onError = Color.White
)

/**
 * Unlike the light scheme, this one also sets surfaceContainerHigh, and its secondaryContainer is
 * opaque DcBlueDark rather than a tint.
 */
private val DarkColorScheme = darkColorScheme(
    primary = DcAccent, // Acento - destaque
    onPrimary = Color.White,
    primaryContainer = DcAccent.copy(alpha = 0.15f),
    onPrimaryContainer = Color(0xFFD1E4FF), // Azul claro
    secondary = DcBlueDarkTheme, // Azul em fundo escuro
    onSecondary = Color(0xFF003258),
    secondaryContainer = DcBlueDark,
    onSecondaryContainer = Color(0xFFD1E4FF),
    tertiary = DcPurple, // Roxo - ação secundária
    onTertiary = Color.White,
    background = DcBgDark, // Preto
    surface = DcSurfaceDark, // Cards
    onBackground = DcTextPrimaryDark, // Texto claro
    onSurface = DcTextPrimaryDark,
    surfaceVariant = DcSurfaceHighDark, // Inputs
    onSurfaceVariant = DcTextSecondaryDark,
    outline = DcBorderDark, // Bordas
    error = DcRed,
    onError = Color.White,
    surfaceContainerHigh = DcSurfaceHigherDark
)

/**
 * Tema do app: esquema claro ou escuro conforme [darkTheme] (padrão: tema do sistema).
 */
@Composable
fun NorneLiaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current
    // Window changes are skipped in layout preview, and SideEffect runs them after each successful
    // composition so the status bar follows theme changes.
    if (!view.isInEditMode) {
        SideEffect {
            // This requires the view's context to be an Activity, or the cast throws
            // ClassCastException.
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            // Dark status bar icons are requested only for the light scheme, so icons contrast
            // with the background color set above.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
