/*
 * Renders EmpresaAcervoScreen with one item expiring in 5 days and one expired item whose
 * remaining days are -1. It then checks that the plural strings show 5 days remaining and 1 day
 * overdue. The expected texts come from the app's resources, so the test follows the strings for
 * any locale or plural rule.
 */
package br.com.nornelia.cliente.ui.acervo

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.AcervoCompleteness
import br.com.nornelia.cliente.model.AcervoExpiring
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmpresaAcervoScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun completenessShowsDaysLeftOfExpiringAndDaysPastOfExpired() {
        // The last AcervoExpiring argument gives the number the screen turns into the day counts
        // checked below.
        val completeness = AcervoCompleteness(
            totalRequired = 3, totalPresent = 2, percentage = 66, missing = emptyList(),
            expiringSoon = listOf(AcervoExpiring(1, "Alvará", "2030-01-10", 5)),
            expired = listOf(AcervoExpiring(2, "CND", "2020-01-01", -1))
        )
        compose.setContent {
            EmpresaAcervoScreen(completeness, emptyList(), false, false, null, {}, {}, {})
        }
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        // getQuantityString with the count both as the quantity and as the format argument, giving
        // the text for 5 days.
        compose.onNodeWithText(res.getQuantityString(R.plurals.acervo_days_remaining, 5, 5)).assertExists()
        // A negative dias_restantes is shown as days past the expiry.
        compose.onNodeWithText(res.getQuantityString(R.plurals.acervo_overdue_days, 1, 1)).assertExists()
    }
}
