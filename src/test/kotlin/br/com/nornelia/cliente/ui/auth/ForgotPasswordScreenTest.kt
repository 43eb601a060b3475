/*
 * Drives ForgotPasswordScreen against a real AuthViewModel whose API URL leads to a local socket
 * that accepts connections but never replies, so isLoading shows whether a reset request went out.
 * setUp installs AndroidKeyStoreStandIn and sets nornelia.api.url before the test body builds the
 * view model. The test then opens the code form, fills in the e-mail and a 24-character code once,
 * and submits three password pairs: two that the screen must refuse on its own and one that must
 * start a request.
 */
package br.com.nornelia.cliente.ui.auth

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.viewmodel.AuthViewModel
import br.com.nornelia.stubs.keystore.AndroidKeyStoreStandIn
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Accepts connections and never answers, so a request once made keeps isLoading true.
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The property carries that port, so the view model's API base URL leads to the silent
        // socket.
        System.setProperty("nornelia.api.url", "http://127.0.0.1:${server.localPort}/api")
    }

    @After
    fun tearDown() {
        System.clearProperty("nornelia.api.url")
        // Clearing the property and closing the socket keep one test's server from leaking into
        // the next.
        server.close()
    }

    @Test
    fun shortOrMismatchedNewPasswordIsRefusedWithoutCallingTheServer() {
        val viewModel = AuthViewModel(app)
        compose.setContent { ForgotPasswordScreen(viewModel, onNavigateBack = {}) }
        // The forgot_have_code link opens the form that takes the code and the new password; the
        // e-mail and code entered here stay for all three submissions.
        compose.onNodeWithText(app.getString(R.string.forgot_have_code)).performClick()
        compose.onNodeWithText(app.getString(R.string.login_email)).performTextReplacement("ana@cliente.example")
        compose.onNodeWithText(app.getString(R.string.forgot_code_label)).performTextReplacement("A".repeat(24))

        // Replaces both password fields and scrolls to the button before clicking, because the
        // button may lie below the visible area.
        fun reset(senha: String, repetida: String) {
            compose.onNodeWithText(app.getString(R.string.forgot_new_password)).performTextReplacement(senha)
            compose.onNodeWithText(app.getString(R.string.forgot_repeat_password)).performTextReplacement(repetida)
            compose.onNodeWithText(app.getString(R.string.forgot_reset_button)).performScrollTo().performClick()
        }

        // Seven characters fail the length check: the forgot_password_short message appears and
        // isLoading stays false, so no request was started.
        reset("1234567", "1234567")
        compose.onNodeWithText(app.getString(R.string.forgot_password_short)).assertExists()
        assertFalse(viewModel.isLoading)

        // Both fields have eight characters but differ in the last digit, so only the mismatch
        // rule can refuse them.
        reset("12345678", "12345679")
        compose.onNodeWithText(app.getString(R.string.forgot_password_mismatch)).assertExists()
        assertFalse(viewModel.isLoading)

        // The same form with a valid password does reach the server.
        reset("12345678", "12345678")
        // A true value here shows that the earlier false values came from validation and not from
        // a form that never sends.
        assertTrue(viewModel.isLoading)
    }
}
