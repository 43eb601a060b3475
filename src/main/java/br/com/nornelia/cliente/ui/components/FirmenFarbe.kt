package br.com.nornelia.cliente.ui.components

import androidx.compose.ui.graphics.Color

/** A company's ball: a color fixed by its id, and the initials of its name. */
object FirmenFarbe {
    private val palette = listOf(
        Color(0xFF2563EB), Color(0xFF059669), Color(0xFFD97706), Color(0xFF7C3AED),
        Color(0xFFDC2626), Color(0xFF0891B2), Color(0xFFDB2777), Color(0xFF4B5563),
    )

    fun farbe(empresaId: Int): Color = palette[Math.floorMod(empresaId, palette.size)]

    /** The first letters of the first two words, e.g. "Padaria Sol" gives "PS"; "?" for a blank name. */
    fun kuerzel(name: String): String =
        name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
}
