/*
 * Drives MainActivity through the account flows under Robolectric, finding nodes by the localized
 * text of string resources instead of fixed words. StandIn is the outer rule, so it is in place
 * before the Compose rule starts and is still there after that rule ends. Each test signs in
 * through StandIn, launches the app, then only taps, types and waits for a text to appear. At the
 * end it checks state outside the UI: what SecureStorage still holds, or how a fresh login is
 * answered.
 */
package br.com.nornelia.cliente.jobs

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.service.APIException
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.AuthService
import br.com.nornelia.cliente.service.SecureStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The account's jobs: biometric relogin, log out, change password, key backup, account deletion. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * A getter, so each read builds a new SecureStorage over the same context instead of reusing
     * one instance.
     */
    private val storage get() = SecureStorage(standIn.context)
    private fun text(id: Int) = standIn.context.getString(id)
    /**
     * True as soon as at least one node carries the text, even if several do.
     */
    private fun shown(id: Int) = compose.onAllNodes(hasText(text(id))).fetchSemanticsNodes().isNotEmpty()
    private fun await(id: Int) = standIn.awaitUntil { shown(id) }
    /**
     * The main shell counts as reached once the company name it shows appears.
     */
    private fun awaitMain() = standIn.awaitUntil {
        compose.onAllNodes(hasText("Padaria Exemplo")).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps what shows [id]: in the open dialog when [inDialog], else scrolled into view first when [scroll]. */
    private fun tap(id: Int, scroll: Boolean = true, inDialog: Boolean = false) {
        // Requiring a click action skips plain labels that carry the same text as the button.
        val matcher = hasText(text(id)) and hasClickAction()
        // The dialog filter matters where a dialog's button repeats the text of the entry that
        // opened it, as the log-out confirmation does.
        val node = compose.onAllNodes(if (inDialog) matcher and hasAnyAncestor(isDialog()) else matcher).onFirst()
        // Dialog content is not scrolled first; only taps on the main screen are.
        if (scroll && !inDialog) node.performScrollTo()
        node.performClick()
    }

    /**
     * The field is found by its label. onNode fails if more than one editable node carries that
     * text.
     */
    private fun type(label: Int, value: String) =
        compose.onNode(hasText(text(label)) and hasSetTextAction()).performTextInput(value)

    /** The recovery code on screen, 24 characters in six blocks of 4, if one shows. */
    private fun shownCode(): String? =
        compose.onAllNodes(SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null })
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
            .firstOrNull { Regex("[A-Z0-9]{4}(-[A-Z0-9]{4}){5}").matches(it) }

    /** Signed in, started, and on the profile tab. */
    private fun openSettings() {
        // The profile tab sits in the navigation bar, so it is tapped without scrolling. The
        // log-out entry appearing confirms that Settings is open.
        standIn.signedIn()
        standIn.launch()
        awaitMain()
        tap(R.string.nav_tab_profile, scroll = false)
        await(R.string.settings_logout)
    }

    private fun logOut() {
        tap(R.string.settings_logout)
        await(R.string.settings_logout_confirm)
        // The second tap is limited to the dialog, because the Settings entry behind it carries
        // the same text.
        tap(R.string.settings_logout, inDialog = true)
        await(R.string.login_button)
    }

    private fun logIn(senha: String) {
        type(R.string.login_email, standIn.email)
        type(R.string.login_password, senha)
        tap(R.string.login_button)
        awaitMain()
    }

    @Test
    fun biometricReloginAfterAnExpiredSessionStaysInTheApp() {
        standIn.signedIn()
        Shadow.extract<ShadowBiometricManager>(standIn.context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
        standIn.launch()
        awaitMain()
        // Past the refresh token's life: the next call is refused and its refresh too.
        standIn.clock += 31L * 24 * 60 * 60_000
        tap(R.string.nav_tab_pendencias, scroll = false)
        // Compose's clock moves only while the test touches it, so the wait goes through it too.
        standIn.awaitUntil { compose.waitForIdle(); ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertEquals(text(R.string.biometric_relogin_title), ShadowBiometricPrompt.getCurrentPrompt()?.title)
        // The access token is already gone before the prompt is answered, so the stay in the app
        // below depends on the biometric relogin alone.
        assertNull(storage.getString("jwt"))

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        standIn.awaitUntil { storage.getString("jwt") != null }
        awaitMain()
        // Reaching the main shell without the login button showing means the relogin kept the user
        // in the app.
        assertFalse(shown(R.string.login_button))
        // The expiries of the same burst asked for no second prompt.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun logOutEndsTheSession() {
        openSettings()
        logOut()
        // Logging out must remove the session, both tokens and the biometric verifier, not only
        // the session.
        assertNull(storage.getSession())
        assertNull(storage.getString("jwt"))
        assertNull(storage.getString("refresh_token"))
        assertNull(storage.getString("auth_verifier_biometric"))
    }

    @Test
    fun changedPasswordShowsANewCodeAndLogsIn() {
        val nova = "outra-senha-3"
        openSettings()
        tap(R.string.settings_change_password)
        type(R.string.change_pw_current, standIn.senha)
        type(R.string.change_pw_new, nova)
        type(R.string.change_pw_confirm, nova)
        tap(R.string.change_pw_action, inDialog = true)
        await(R.string.change_pw_success_title)
        // The dialog must show a code of the recovery-code shape; its value is not kept.
        assertNotNull(shownCode())
        tap(R.string.ok, inDialog = true)

        // Logging out and back in with the new password proves the change reached the account.
        logOut()
        logIn(nova)
        assertNotNull(storage.getSession())
    }

    @Test
    fun keyBackupGeneratesANewCodeThatResetsThePassword() {
        val nova = "senha-nova-4"
        openSettings()
        tap(R.string.keybackup_title)
        await(R.string.keybackup_has_code)
        type(R.string.keybackup_current_password, standIn.senha)
        tap(R.string.keybackup_lost_button)
        await(R.string.keybackup_your_code)
        // The !! makes the test fail at this point if no code of that shape is on screen.
        val code = shownCode()!!

        // Settings is left through its back button, found by content description because it has no
        // text.
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()
        logOut()
        tap(R.string.login_forgot_password)
        await(R.string.forgot_have_code)
        tap(R.string.forgot_have_code)
        await(R.string.forgot_code_intro)
        type(R.string.login_email, standIn.email)
        type(R.string.forgot_code_label, code)
        type(R.string.forgot_new_password, nova)
        type(R.string.forgot_repeat_password, nova)
        tap(R.string.forgot_reset_button)
        // This wait is given an explicit 60_000 limit instead of the one the other waits use.
        standIn.awaitUntil(60_000) { shown(R.string.forgot_done_title) }
        tap(R.string.forgot_go_login)
        logIn(nova)
        assertNotNull(storage.getSession())
    }

    @Test
    fun deletedAccountLogsOutAndCannotLogIn() {
        openSettings()
        tap(R.string.delete_account_entry)
        await(R.string.delete_account_will_delete)
        tap(R.string.delete_account_continue)
        type(R.string.delete_account_password, standIn.senha)
        tap(R.string.delete_account_confirm)
        await(R.string.login_button)
        assertNull(storage.getSession())

        // runCatching keeps the failure. The safe cast yields null for any other exception type,
        // and the assertion below then fails on a null status.
        val refused = runBlocking {
            runCatching { AuthService(APIService(storage), storage).login(standIn.email, standIn.senha) }
        }.exceptionOrNull() as? APIException
        // A 401 on a fresh login shows the credentials no longer work after deletion.
        assertEquals(401, refused?.statusCode)
    }
}
