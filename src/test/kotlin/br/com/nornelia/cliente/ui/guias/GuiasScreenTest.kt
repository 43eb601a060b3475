/*
 * Renders GuiasScreen with no guias, two open ones and an open sum of 1234.5. It checks that the
 * plural open-count text and the guias_total_due line appear, and that the total line goes away
 * once the sum becomes null.
 */
package br.com.nornelia.cliente.ui.guias

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.ui.components.formatBRL
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuiasScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun openCountAndSumShownAndNoTotalWithoutSum() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        // The expected total is built from the same resource and formatBRL, so the check follows
        // the locale's currency format instead of a fixed string.
        val total = res.getString(R.string.guias_total_due, formatBRL(1234.5))
        // The state is read inside setContent, so setting it to null recomposes the screen without
        // a second setContent.
        val summe = mutableStateOf<Double?>(1234.5)
        compose.setContent {
            GuiasScreen(
                guias = emptyList(), monatsTitel = "", summeOffen = summe.value, anzahlOffen = 2, loading = false,
                errorMessage = null, laeuftMeldung = false, onMonatWechseln = {}, onClearError = {}, onReload = {},
                onZahlungMelden = { _, _ -> },
            )
        }
        // A quantity of 2 selects the plural form, and the trailing 2 fills the count into that
        // text.
        compose.onNodeWithText(res.getQuantityString(R.plurals.guias_open_count, 2, 2)).assertExists()
        compose.onNodeWithText(total).assertExists()
        summe.value = null
        compose.onNodeWithText(total).assertDoesNotExist()
    }
}
