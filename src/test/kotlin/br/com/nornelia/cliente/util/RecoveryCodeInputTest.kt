/*
 * Pins RecoveryCodeInput. bereinige reduces typed text to capital letters and digits, at most 24
 * of them, upper-casing lowercase input. Anzeige is a visual transformation that puts a hyphen
 * between blocks of four and maps cursor offsets across those hyphens.
 */
package br.com.nornelia.cliente.util

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Test

class RecoveryCodeInputTest {

    @Test
    fun cleaningKeepsOnlyCapitalLettersAndDigitsUpTo24() {
        // The lowercase letters become capitals, and the hyphen, space and "!" are dropped.
        assertEquals("ABCD1234", RecoveryCodeInput.bereinige("abcd-12 34!"))
        assertEquals(24, RecoveryCodeInput.bereinige("x".repeat(30)).length)
    }

    @Test
    fun displayShowsBlocksAndMapsTheCursorAcrossHyphens() {
        val shown = RecoveryCodeInput.Anzeige.filter(AnnotatedString("ABCDEFGH"))
        assertEquals("ABCD-EFGH", shown.text.text)
        // Offset 4, at the end of the first block, stays at 4 before the hyphen; offset 5 moves to
        // 6, past it.
        assertEquals(4, shown.offsetMapping.originalToTransformed(4))
        assertEquals(6, shown.offsetMapping.originalToTransformed(5))
        // Transformed offset 5 lies just after the hyphen and maps back to original offset 4.
        assertEquals(4, shown.offsetMapping.transformedToOriginal(5))

        val full = RecoveryCodeInput.Anzeige.filter(AnnotatedString("A".repeat(24)))
        // Twenty-four characters plus five hyphens make 29, and the cursor at the end maps to the
        // end.
        assertEquals(29, full.text.length)
        assertEquals(29, full.offsetMapping.originalToTransformed(24))
    }
}
