/*
 * Holds input field rules and derives a Compose keyboard type and a length cap from them.
 */
package br.com.nornelia.cliente.service

import androidx.compose.ui.text.input.KeyboardType

data class Feldregel(
    val inputmode: String? = null,
    val maxlength: Int? = null,
    val pattern: String? = null,
    val platzhalter: String? = null,
    val ziffern: Int? = null
) {
    /**
     * An unknown or null inputmode falls back to a plain text keyboard.
     */
    val tastatur: KeyboardType get() = when (inputmode) {
        "numeric" -> KeyboardType.Number
        "decimal" -> KeyboardType.Decimal
        "tel" -> KeyboardType.Phone
        "email" -> KeyboardType.Email
        "url" -> KeyboardType.Uri
        else -> KeyboardType.Text
    }

    /**
     * Truncates: maxlength 3 turns "12345" into "123"; a null maxlength returns wert unchanged.
     */
    fun gekuerzt(wert: String): String =
        if (maxlength != null && wert.length > maxlength) wert.take(maxlength)
        else wert
}
