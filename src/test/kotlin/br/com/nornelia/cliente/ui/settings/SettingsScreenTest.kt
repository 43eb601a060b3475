/*
 * Types phone digits into the settings phone field one keystroke at a time and reads
 * SettingsViewModel.editTelefone after each sequence. This pins the mask for a partial number, for
 * 10 and 11 digits, and the cut after 11 digits.
 */
package br.com.nornelia.cliente.ui.settings

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.viewmodel.SettingsViewModel
import br.com.nornelia.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: SettingsViewModel

    @Before
    fun setUp() {
        // The provider is installed here before SettingsViewModel is constructed in the same
        // method.
        AndroidKeyStoreStandIn.install()
        vm = SettingsViewModel(app)
    }

    /**
     * The nine callbacks are no-ops; only the view model's state is checked.
     */
    private fun zeigen() = compose.setContent { SettingsScreen(vm, {}, {}, {}, {}, {}, {}, {}, {}, {}) }

    @Test
    fun phoneIsFormattedDigitByDigitAsItIsTyped() {
        // Editing is switched on before the content is shown, so the field tagged
        // settings.telefone exists from the first composition.
        vm.isEditing = true
        zeigen()
        val feld = compose.onNodeWithTag("settings.telefone")
        // Clears the field, then types one character at a time, so the formatting runs on each
        // keystroke instead of on the whole number at once.
        fun tippen(ziffern: String): String {
            feld.performTextClearance()
            ziffern.forEach { feld.performTextInput(it.toString()) }
            return vm.editTelefone
        }
        // Three digits: the area code goes in parentheses and the next digit follows a space.
        assertEquals("(11) 9", tippen("119"))
        // Ten digits split four and four after the area code.
        assertEquals("(11) 2345-6789", tippen("1123456789"))
        // Eleven digits split five and four.
        assertEquals("(11) 92345-6789", tippen("11923456789"))
        // A twelfth digit is dropped and the eleven-digit form stays.
        assertEquals("(11) 92345-6789", tippen("119234567890"))
    }
}
