/*
 * Drives MainActivity end to end under Robolectric for registering, signing in and recovering an
 * account. Each test first sets up state through StandIn, such as the onboarding flag, a
 * registered account or an invite token. It then launches the activity and types into fields and
 * clicks buttons that it finds by their label text. Because the app's network and key work runs on
 * other threads, each step polls with StandIn.awaitUntil rather than relying on Compose idling.
 * Passwortmanager replaces CredentialManager.createCredential on API 34 and above, and records
 * each request's id in a shared companion list that the save-prompt test clears before the login
 * and reads afterwards.
 */
package br.com.nornelia.cliente.jobs

import android.content.Context
import android.content.Intent
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.CredentialManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import br.com.nornelia.cliente.MainActivity
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.viewmodel.AuthViewModel
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** J1, J2 and J4: register from an invite, log in (and the wrong password), reset with the recovery code. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Passwortmanager::class])
class SignInJobsTest {
    /**
     * Fixture whose before() starts the server and keystore and resets the app's singletons for
     * every test, and whose after() closes the launched scenarios.
     */
    private val standIn = StandIn()
    /**
     * This rule starts no activity of its own; it finds the content of whichever activity
     * StandIn.launch started.
     */
    private val compose = createEmptyComposeRule()

    /**
     * StandIn is the outer rule, so the server exists before the Compose rule starts and is
     * stopped only after the Compose rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Labels come from resources, so the matchers follow the app's own strings instead of copies
     * of them.
     */
    private fun text(id: Int) = standIn.context.getString(id)

    /**
     * Counting matches with fetchSemanticsNodes returns false instead of throwing when nothing
     * matches, which lets this work as an awaitUntil condition; it is also true when several nodes
     * match.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches only nodes that take text and show the label, so the label of a button or a heading
     * is never picked; any action on the result fails unless exactly one node matches.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label)))

    /**
     * Scrolls the button into view before the caller acts on it, so buttons below the fold of a
     * long form can still be clicked.
     */
    private fun button(label: Int) = compose.onNode(hasClickAction() and hasText(text(label))).performScrollTo()

    /** Types [email] and [senha] on the login screen and signs in. */
    private fun signIn(email: String, senha: String) {
        // The forgot-password link shows that the login screen is composed; typing before it
        // appears would find no fields.
        standIn.awaitUntil { shown(text(R.string.login_forgot_password)) }
        field(R.string.login_email).performTextInput(email)
        field(R.string.login_password).performTextInput(senha)
        button(R.string.login_button).performClick()
    }

    /**
     * onActivity runs the block on the main thread before returning, so vm is set when it is read;
     * the provider returns the instance kept in the activity's ViewModelStore, creating one if
     * none exists.
     */
    private fun authViewModel(app: ActivityScenario<MainActivity>): AuthViewModel {
        lateinit var vm: AuthViewModel
        app.onActivity { vm = ViewModelProvider(it)[AuthViewModel::class.java] }
        return vm
    }

    /** Waits for the main screen and the end of the login's work (group keys, recovery status). */
    private fun awaitMain(app: ActivityScenario<MainActivity>) {
        // Each look fetches the ViewModel again; the 60-second limit covers the login's work as
        // well as the screen change.
        standIn.awaitUntil(60_000) { shown(text(R.string.nav_tab_pendencias)) && !authViewModel(app).isLoading }
        // Another second of looper time lets the tasks that the finished login posted run before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun registerFromAnInviteLinkShowsTheRecoveryCodeOnce() {
        // With the flag set, the invite link opens on the registration form instead of the
        // onboarding screen.
        standIn.onboardingDone()
        // invite() creates the invite on the server and returns its token, which goes into the
        // link's path just as a tapped link would deliver it.
        val app = standIn.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/convite/${standIn.invite()}")))
        // The invite's email fills the form once validated.
        standIn.awaitUntil { shown(standIn.email) }
        // Replacement rather than input, because the field may already hold the invite's name
        // ("Ana") and performTextInput would append to it.
        field(R.string.register_name).performTextReplacement("Ana Souza")
        field(R.string.register_password).performTextInput(standIn.senha)
        field(R.string.register_confirm_password).performTextInput(standIn.senha)
        button(R.string.register_button).performClick()

        // Registration derives keys and calls the server, which is why this wait gets the longer
        // limit.
        standIn.awaitUntil(60_000) { shown(text(R.string.recovery_code_title)) }
        // Matches any text node of six blocks of four uppercase letters or digits joined by five
        // hyphens, for example a 24-character code shown as 29 characters; nodes without Text
        // yield null and do not match.
        val blocks = SemanticsMatcher("a code in blocks") { node ->
            node.config.getOrElseNullable(SemanticsProperties.Text) { null }
                ?.any { Regex("^[A-Z0-9]{4}(-[A-Z0-9]{4}){5}$").matches(it.text) } == true
        }
        compose.onNode(blocks).assertExists()
        // Continue stays disabled until the acknowledgement toggle is checked; this assumes the
        // screen has exactly one toggleable node.
        button(R.string.recovery_code_continue).assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        button(R.string.recovery_code_continue).performClick()
        // Recreated (a rotation), the activity does not open the invite's link a second time.
        app.recreate()

        // On to the login, where the new account signs in and is shown no second code.
        signIn(standIn.email, standIn.senha)
        awaitMain(app)
        // The code screen must not come back after a fresh login, which shows that it is shown
        // only once.
        assertFalse(shown(text(R.string.recovery_code_title)))
        assertTrue(shown(text(R.string.nav_tab_pendencias)))
    }

    @Test
    fun loginWithEmailAndPasswordOffersToSaveIt() {
        // The account is created through the services, so the app starts with nothing from the UI
        // flow held in memory.
        standIn.registered()
        // angebote lives in a companion object, so entries from earlier tests in the same sandbox
        // would otherwise remain.
        Passwortmanager.angebote.clear()
        val app = standIn.launch()
        signIn(standIn.email, standIn.senha)
        awaitMain(app)
        // The system's save prompt got the account, and the app noted it so it won't ask again.
        standIn.awaitUntil { authViewModel(app).zugangSchonHinterlegt(standIn.email, standIn.senha) }
        // Exactly one entry, equal to the email: createCredential was called once, with the
        // account's email as the id.
        assertEquals(listOf(standIn.email), Passwortmanager.angebote)
    }

    @Test
    fun wrongPasswordShowsTheError() {
        standIn.registered()
        standIn.launch()
        // Any password other than senha fails the server's proof check.
        signIn(standIn.email, "senha-errada-9")
        // The stand-in's answer for a wrong proof, shown under the fields.
        standIn.awaitUntil(60_000) { shown("E-mail ou senha incorretos.") }
        // The login button is still there, so the app stayed on the login screen after the
        // refusal.
        button(R.string.login_button).assertExists()
    }

    @Test
    fun forgotPasswordWithTheRecoveryCode() {
        // registered() returns the recovery code exactly as the server issued it, which is then
        // typed in unformatted.
        val code = standIn.registered()
        val nova = "senha-nova-2"
        val app = standIn.launch()
        standIn.awaitUntil { shown(text(R.string.login_forgot_password)) }
        button(R.string.login_forgot_password).performClick()
        standIn.awaitUntil { shown(text(R.string.forgot_have_code)) }
        // Recreated (a rotation), the app stays on the screen.
        app.recreate()
        standIn.awaitUntil { shown(text(R.string.forgot_have_code)) }
        // Unlike button(), this performs no scroll before clicking.
        compose.onNode(hasClickAction() and hasText(text(R.string.forgot_have_code))).performClick()
        standIn.awaitUntil { shown(text(R.string.forgot_code_intro)) }
        field(R.string.login_email).performTextInput(standIn.email)
        field(R.string.forgot_code_label).performTextInput(code)
        field(R.string.forgot_new_password).performTextInput(nova)
        field(R.string.forgot_repeat_password).performTextInput(nova)
        button(R.string.forgot_reset_button).performClick()
        standIn.awaitUntil(60_000) { shown(text(R.string.forgot_done_title)) }
        button(R.string.forgot_go_login).performClick()

        // Signing in with the new password proves that the reset replaced the old one on the
        // server.
        signIn(standIn.email, nova)
        awaitMain(app)
    }
}

/** The device's password manager, which Robolectric lacks: it keeps each offered account, as a save prompt accepted. */
@Implements(CredentialManager::class, minSdk = 34)
class Passwortmanager {
    /**
     * Replaces the platform call on the shadowed CredentialManager. It records the request's id
     * entry and reports success with an empty response on the caller's executor, so the app's save
     * flow completes as if the user had accepted.
     */
    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // getString yields null when the entry is missing, which is why the list holds String?.
        angebote += request.credentialData.getString("androidx.credentials.BUNDLE_KEY_ID")
        executor.execute { callback.onResult(CreateCredentialResponse(Bundle())) }
    }

    companion object {
        /**
         * Kept in the companion because Robolectric makes a shadow for each CredentialManager;
         * tests read the list through the class.
         */
        val angebote = mutableListOf<String?>()
    }
}
