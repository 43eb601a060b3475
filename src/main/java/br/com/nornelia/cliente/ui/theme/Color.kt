package br.com.nornelia.cliente.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta do app (tokens dc-*).
 * Light e Dark.
 */
// Cores de acento (compartilhadas light/dark)
val DcAccent = Color(0xFF0A84FF) // Azul de acento - foco, botão focus

// Light theme
val DcBlue = Color(0xFF3B82F6)
val DcBlueDark = Color(0xFF2563EB)
val VaultBlue = Color(0xFF1A6EFF)
val DcGreen = Color(0xFF30D158) // Verde - sucesso
val DcRed = Color(0xFFFF453A) // Vermelho - erro
val DcOrange = Color(0xFFFF9F0A) // Laranja - alertas
val DcPurple = Color(0xFFBF5AF2) // Roxo - ação secundária
val DcYellow = Color(0xFFFFD60A) // Amarelo

/**
 * Semantic aliases of the base colors, so changing DcRed, DcGreen or DcOrange changes these too.
 */
val DcError = DcRed
val DcSuccess = DcGreen
val DcWarning = DcOrange

// Light: fundo claro
val DcBackground = Color(0xFFF8FAFC) // Fundo da tela
val DcSurface = Color(0xFFFFFFFF) // Branco - cards

// Dark theme (dc-dark)
val DcBgDark = Color(0xFF000000) // --dc-bg-dark
val DcSurfaceDark = Color(0xFF1C1C1E) // --dc-surface-dark
val DcSurfaceHighDark = Color(0xFF2C2C2E) // --dc-surface-high-dark
val DcSurfaceHigherDark = Color(0xFF3A3A3C) // --dc-surface-higher-dark
val DcBorderDark = Color(0xFF38383A) // --dc-border-dark (neutro)
val DcTextPrimaryDark = Color(0xFFEBEBF5) // --dc-text-primary
/**
 * Same RGB as DcTextPrimaryDark with alpha 0x99 (153/255, about 60%), so it blends with the
 * surface behind it.
 */
val DcTextSecondaryDark = Color(0x99EBEBF5) // --dc-text-secondary
/**
 * Alpha 0x4D is 77/255, about 30% opacity.
 */
val DcTextTertiaryDark = Color(0x4DEBEBF5) // --dc-text-tertiary

// Dark
val DcBackgroundDark = DcBgDark
val DcBlueDarkTheme = Color(0xFF60A5FA) // Azul em fundo escuro
