/*
 * Checks that the type menu of MeusDocumentosScreen offers the listed types plus a
 * reports_all_types entry, and that choosing that entry reports null through onDocTypeChange while
 * a listed type reports its own name.
 */
package br.com.nornelia.cliente.ui.reports

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeusDocumentosScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun typeMenuOffersTheListedTypesAndAllTypesAsNull() {
        // Records every value passed to onDocTypeChange, in order.
        val chosen = mutableListOf<String?>()
        compose.setContent {
            MeusDocumentosScreen(
                listOf("nfe"), "nfe", "", "", emptyList(), 0.0, 0, false, null,
                onDocTypeChange = { chosen += it }, onPeriodoInicioChange = {}, onPeriodoFimChange = {},
                onLoadDocumentos = {}, onBack = {}
            )
        }
        val allTypes = ApplicationProvider.getApplicationContext<Context>().getString(R.string.reports_all_types)
        // "nfe" is the current selection shown on the field, and clicking it opens the menu.
        compose.onNodeWithText("nfe").performClick()
        compose.onNodeWithText(allTypes).performClick()
        compose.onNodeWithText("nfe").performClick()
        // With the menu open, "nfe" appears twice, on the field and as a menu item; index 1 is the
        // menu item in tree order.
        compose.onAllNodesWithText("nfe")[1].performClick()
        // Exactly two values are expected, so opening the menu must report nothing; only the two
        // choices count.
        assertEquals(listOf(null, "nfe"), chosen)
    }
}
