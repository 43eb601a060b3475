/*
 * Checks that PendenciasScreen shows the critical-deadline alert for the client's own open request
 * with 4 days left and drops it at 5. This pins the threshold at fewer than five days.
 */
package br.com.nornelia.cliente.ui.pendencias

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.Anforderung
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendenciasScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun deadlineAlertOnlyUnderFiveDaysLeft() {
        val alerta = ApplicationProvider.getApplicationContext<Context>().getString(R.string.pendencias_critical_deadline)
        // The day count is state read inside the content, so changing it recomposes the screen; 4
        // and 5 sit on either side of the boundary.
        val dias = mutableStateOf(4)
        compose.setContent {
            PendenciasScreen(
                meineOffenen = listOf(Anforderung(id = 1, nome = "Extrato", diasRestantes = dias.value)),
                kanzleiOffen = emptyList(), erledigte = emptyList(), monatAnzeige = "", isLoading = false,
                isLoadingMonat = false, error = null, onRefresh = {}, onMonatWechseln = {}, onEnviarClick = {},
                onDismissError = {},
            )
        }
        compose.onNodeWithText(alerta).assertExists()
        // Five days is the first value without the alert; a threshold that also covered 5 would
        // fail here.
        dias.value = 5
        compose.onNodeWithText(alerta).assertDoesNotExist()
    }
}
