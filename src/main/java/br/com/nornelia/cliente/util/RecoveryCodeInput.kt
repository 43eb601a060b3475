package br.com.nornelia.cliente.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Anzeigeformat für den Wiederherstellungscode (24 Zeichen, sechs Blöcke zu je 4).
 *
 * Drei Bausteine teilen sich einen Quellcode, damit Zeigen und Einlesen nicht
 * auseinanderlaufen:
 *  - [bereinige]   : Großschreibung, nur A–Z/0–9, auf [ZEICHEN] gekürzt.
 *  - [formatiere]  : blockt eine bereinigte Zeichenkette zur `XXXX-XXXX-…`-Form.
 *  - [Anzeige]     : dieselbe Darstellung als [VisualTransformation], mit Cursor-Mapping.
 */
object RecoveryCodeInput {

    /** Zeichen je Block. */
    const val BLOCK = 4

    /** Zeichen im gesamten Code. */
    const val ZEICHEN = 24

    /** Streift alles, was der Code nie enthält, und klemmt auf [ZEICHEN]. */
    fun bereinige(eingabe: String): String =
        eingabe.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(ZEICHEN)

    /** Blockt eine bereinigte Zeichenkette zu `XXXX-XXXX-…`. */
    fun formatiere(bereinigt: String): String = bereinigt.chunked(BLOCK).joinToString("-")

    /** Dieselbe Darstellung als Anzeige-Transformation. */
    object Anzeige : VisualTransformation {
        override fun filter(text: AnnotatedString): TransformedText {
            val roh = text.text
            // joinToString puts hyphens only between blocks, so a complete last block gets no
            // trailing hyphen.
            val angezeigt = formatiere(roh)
            // Example with eight characters, shown as ABCD-EFGH: raw 4 maps to 4, before the
            // hyphen, and raw 5 maps to 6. Back the other way, display 5, just after the hyphen,
            // maps to 4. A full 24-character code shows as 29 characters.
            return TransformedText(
                AnnotatedString(angezeigt),
                object : OffsetMapping {
                    // Position im rohen Code → Position in der angezeigten Form. Jeder volle Block
                    // davor brachte genau einen Bindestrich mit.
                    override fun originalToTransformed(offset: Int): Int =
                        if (offset <= 0) 0 else offset + (offset - 1) / BLOCK

                    // Umgekehrt: vom Cursor in der Anzeige die Bindestriche abziehen.
                    override fun transformedToOriginal(offset: Int): Int =
                        (offset - offset / (BLOCK + 1)).coerceIn(0, roh.length)
                },
            )
        }
    }
}
