/*
 * Checks that RecoveryCodeScreen's copy button puts the whole 24-character code on the clipboard,
 * grouped into hyphenated blocks of four, and then shows the recovery_code_copied confirmation.
 */
package br.com.nornelia.cliente.ui.auth

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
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
class RecoveryCodeScreenTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun codeIsCopiedWhole() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        compose.setContent { RecoveryCodeScreen("ABCD2345EFGH6789JKLMNPQR", onConfirm = {}) }
        compose.onNodeWithText(context.getString(R.string.recovery_code_copy)).performClick()
        // Robolectric's clipboard keeps the clip so it can be read back; the !! fails the test
        // when nothing was copied.
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Twenty-four characters make six blocks of four joined by five hyphens, 29 characters in
        // all.
        assertEquals("ABCD-2345-EFGH-6789-JKLM-NPQR", clip.getItemAt(0).text.toString())
        compose.onNodeWithText(context.getString(R.string.recovery_code_copied)).assertExists()
    }
}
