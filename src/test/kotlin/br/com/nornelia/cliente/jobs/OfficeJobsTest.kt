package br.com.nornelia.cliente.jobs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import br.com.nornelia.cliente.MainActivity
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.DocumentService
import br.com.nornelia.cliente.service.GuiaService
import br.com.nornelia.cliente.service.NorneLiaMessagingService
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.ui.components.formatBRL
import br.com.nornelia.cliente.viewmodel.NotifPrefsResponse
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * What the office sends and asks for: Pendências, push, notification preferences, guias. A tall
 * screen, so the lists show every item and what is missing from them is really missing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OfficeJobsTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    /**
     * StandIn is the outer rule, so it is set up before the compose rule and torn down after it;
     * the compose rule can then attach to the activity StandIn launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Captured once per test instance, so every request a test seeds shares one reference day;
     * deadlines are offsets from it, never fixed calendar dates.
     */
    private val today = LocalDate.now()
    private val thisMonth = YearMonth.now()
    /**
     * A new APIService on each access, reading SecureStorage at that moment, so it sees the
     * session that signedIn stored.
     */
    private val api get() = APIService(SecureStorage(standIn.context))

    private fun text(id: Int, vararg args: Any) = standIn.context.getString(id, *args)
    /**
     * True when at least one node matches; substring matching is used where a label carries more
     * text than the resource string, as the Pendências tabs do.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    private fun awaitText(text: String, substring: Boolean = false) = standIn.awaitUntil { shown(text, substring) }
    /**
     * single() fails when the text is missing or appears more than once, so each ordering check
     * also proves the item is shown exactly once.
     */
    private fun top(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().single().boundsInRoot.top
    /**
     * When several nodes share the text, the first one in semantics order is tapped.
     */
    private fun click(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).onFirst().performClick()

    /** The system's document picker, opened by the app, answers with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity {
        // The activity the app last started for a result; the assertion below proves it is the
        // document picker and not some other screen.
        val picker = shadowOf(it).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Answers the picker with RESULT_OK and the file's Uri as data, as the system would after
        // a selection.
        shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The app started, signed in, and the company data check put off ("Later"). */
    private fun start(intent: Intent? = null) = standIn.launch(intent).also {
        awaitText(text(R.string.dados_later))
        click(text(R.string.dados_later))
        // Waiting for the prompt to close keeps later taps from landing on the dialog instead of
        // the screen behind it.
        standIn.awaitUntil { !shown(text(R.string.dados_later)) }
    }

    /**
     * docTipoId null is written as a literal JSON null. recebido_em is null only for "aberto"; any
     * other situacao records the deadline as the receipt day, e.g. "recebido" due yesterday is
     * marked received yesterday.
     */
    private fun request(nome: String, competencia: YearMonth, dataLimite: LocalDate, situacao: String = "aberto", docTipoId: Int? = null) =
        standIn.office(
            """{"action":"request","empresa_id":${standIn.empresaId},"nome":"$nome","competencia":"$competencia",
               "data_limite":"$dataLimite","situacao":"$situacao","doc_tipo_id":$docTipoId,
               "recebido_em":${if (situacao == "aberto") null else "\"$dataLimite\""}}""",
        )

    @Test
    fun pendenciasOpenAndDoneByMonthThenSendDeliversTheRequestWithItsType() {
        standIn.signedIn()
        // Stored out of deadline order: the app shows the one due soonest first.
        request("Folha de pagamento", thisMonth, today.plusDays(20))
        request("Extrato bancário", thisMonth, today.plusDays(3), docTipoId = 6)
        // Received this month, so it belongs to the delivered tab only.
        request("Notas de entrada", thisMonth, today.minusDays(1), "recebido")
        // Waived in the previous month, so it appears only after stepping back one month.
        request("Notas de saída", thisMonth.minusMonths(1), today.minusMonths(1), "dispensado")
        val scenario = start()

        click(text(R.string.nav_tab_pendencias))
        awaitText("Folha de pagamento")
        // Due in 3 days, the Extrato sits above the Folha due in 20; the received item stays out
        // of the pending list.
        assertTrue(top("Extrato bancário") < top("Folha de pagamento") && !shown("Notas de entrada"))

        click(text(R.string.pendencias_tab_delivered), substring = true)
        awaitText("Notas de entrada")
        assertTrue(!shown("Notas de saída") && !shown("Folha de pagamento"))
        // One month back, the waived item shows with its waived label and this month's delivered
        // item disappears.
        compose.onNode(hasContentDescription(text(R.string.pendencias_prev_month))).performClick()
        awaitText("Notas de saída")
        assertTrue(shown(text(R.string.pendencias_requested_waived)) && !shown("Notas de entrada"))
        compose.onNode(hasContentDescription(text(R.string.pendencias_next_month))).performClick()
        awaitText("Notas de entrada")

        click(text(R.string.pendencias_tab_pending), substring = true)
        awaitText(text(R.string.pendencias_send))
        // By the order checked above, this opens the upload for the Extrato bancário request.
        click(text(R.string.pendencias_send)) // the first: the one due soonest
        awaitText(text(R.string.upload_select_for, "Extrato bancário"))
        assertTrue(shown(text(R.string.upload_pendencia)))

        // The type field shows the request's type, and the file goes with it.
        standIn.awaitUntil { compose.onAllNodes(hasText(text(R.string.upload_type)) and hasText("Extrato bancário")).fetchSemanticsNodes().isNotEmpty() }
        // Waiting until the type field carries the request's type first means the chosen file is
        // attached under that type.
        click(text(R.string.upload_choose_files))
        // Written into the app's cache dir, so the Uri handed back through pick points at a
        // readable file.
        val extrato = File(standIn.context.cacheDir, "extrato.pdf").apply { writeText("%PDF-1.4 extrato") }
        pick(scenario, extrato)
        awaitText(text(R.string.upload_send_count, 1))
        click(text(R.string.upload_send_count, 1))
        awaitText(text(R.string.upload_success_all, 1))
        // Reads what the client sent to the office. single() proves exactly one upload, and type 6
        // is the doc_tipo_id the request was seeded with.
        val sent = runBlocking { DocumentService(api).listDocuments(direcao = "cliente_contador") }.documentos!!.single()
        assertEquals(6, sent.docTipoId)

        click(text(R.string.nav_tab_pendencias))
        click(text(R.string.pendencias_tab_delivered), substring = true)
        // After the upload, the answered request has moved to the delivered tab, next to the one
        // that was already received.
        awaitText("Extrato bancário")
        assertTrue(shown(text(R.string.pendencias_tab_delivered), substring = true) && shown("Notas de entrada"))
    }

    @Test
    fun pushShowsANotificationAndItsTapOpensPendenciasOrTheDocument() {
        standIn.signedIn()
        request("Folha de pagamento", thisMonth, today.plusDays(20))
        val docId = standIn.office(
            """{"action":"document","empresa_id":${standIn.empresaId},"file_name":"extrato.txt","mime_type":"text/plain",
               "content_b64":"RXh0cmF0bw==","competencia":"$thisMonth","descricao":"Extrato de conta"}""",
        ).get("doc_id").asString
        // create() runs the service's onCreate, so onMessageReceived can be called directly
        // without a device or a push server.
        val service = Robolectric.buildService(NorneLiaMessagingService::class.java).create().get()
        val manager = standIn.context.getSystemService(NotificationManager::class.java)

        /** The push as the system hands it over; the intent a tap on its notification sends. */
        fun tap(data: Map<String, String>): Intent {
            // A data-only message; the notification is then found by its title, and single() fails
            // if none or several carry it.
            service.onMessageReceived(RemoteMessage.Builder("x").setData(data).build())
            val notification = shadowOf(manager).allNotifications
                .single { it.extras.getString(Notification.EXTRA_TITLE) == data["title"] }
            // Copies the intent held by the notification's PendingIntent, which is what a tap
            // would deliver.
            return Intent(shadowOf(notification.contentIntent).savedIntent)
        }

        // The app in the background: the tap starts it.
        val scenario = start(tap(mapOf("type" to "anforderung", "title" to "Nova pendência", "body" to "Folha de pagamento")))
        // Launching with the tap's intent lands on Pendências, where the seeded request is listed.
        awaitText("Folha de pagamento")
        assertTrue(shown(text(R.string.pendencias_tab_pending), substring = true))

        // The app running: the tap arrives as a new intent.
        val docTap = tap(mapOf("type" to "new_document", "doc_id" to docId, "title" to "Novo documento", "body" to "Extrato"))
        // The activity is already running, so the intent goes to its onNewIntent rather than
        // starting a new activity.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, docTap) }
        awaitText(text(R.string.docdetail_unsupported_type)) // downloaded and decrypted
        assertTrue(shown(text(R.string.docdetail_title)) && shown("Extrato de conta"))
    }

    @Test
    fun notificationPreferenceSwitchedOffIsStored() {
        standIn.signedIn()
        start()
        click(text(R.string.nav_tab_profile))
        awaitText(text(R.string.settings_notifications))
        compose.onAllNodes(hasText(text(R.string.settings_notifications))).onFirst().performScrollTo().performClick()
        // Waits until all three switches are enabled, which the test takes as the point when the
        // loaded preferences can be toggled.
        standIn.awaitUntil { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(isToggleable())[2].performClick() // guia

        fun stored() = runBlocking { api.request("notif_settings", "GET", responseType = NotifPrefsResponse::class.java) }
        // Polled because the app saves the change asynchronously; only the guia flag may change,
        // the others stay "1".
        standIn.awaitUntil { stored().guia == "0" }
        assertEquals("1", stored().newDocument)

        // A new visit loads it back from the stand-in.
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()
        // Reopening the screen makes it load the preferences again rather than reuse what is
        // already on screen.
        compose.onAllNodes(hasText(text(R.string.settings_notifications))).onFirst().performScrollTo().performClick()
        standIn.awaitUntil { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(isToggleable())[2].assertIsOff()
    }

    /**
     * setDefault(null) makes the JVM derive the default zone again on next use, so the São Paulo
     * zone set by the guia test does not leak into other tests.
     */
    @After
    fun systemZone() = TimeZone.setDefault(null)

    @Test
    fun guiasOfTheMonthAndOneReportedPaidWithAReceipt() {
        // A device in Brazil, behind UTC: the due date shows as the day it names.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        // Computed after the zone change, so "today" is the São Paulo day the app will also use.
        val due = LocalDate.now().plusDays(10)
        standIn.signedIn()
        standIn.office(
            """{"action":"guia","empresa_id":${standIn.empresaId},"competencia":"$thisMonth","tipo":"das","tipo_nome":"DAS",
               "valor":"1234.5","descricao":"Simples Nacional","codigo_barras":"00020126PIX","data_vencimento":"$due"}""",
        )
        val scenario = start()
        click(text(R.string.nav_tab_guias))
        awaitText("Simples Nacional")
        // formatBRL is the app's own formatter, so the expected amount text matches whatever
        // locale formatting it applies.
        assertTrue(shown(formatBRL(1234.5)) && shown(text(R.string.guias_state_open)))
        assertTrue(shown(text(R.string.guias_due_on, due.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))))

        // A chosen receipt that can't be read any more reports nothing.
        click(text(R.string.guias_report_with_receipt))
        // This file is never written, so the app cannot read the chosen Uri; the guia must stay
        // open and nothing is reported.
        pick(scenario, File(standIn.context.cacheDir, "apagado.pdf"))
        assertTrue(shown(text(R.string.guias_state_open)))

        click(text(R.string.guias_report_with_receipt))
        val receipt = byteArrayOf(37, 80, 68, 70, 45, 49, 46, 52)
        val file = File(standIn.context.cacheDir, "comprovante.pdf").apply { writeBytes(receipt) }
        pick(scenario, file)
        awaitText(text(R.string.guias_receipt_attached))
        // Formatting the label with an empty argument and trimming leaves its fixed part, matched
        // as a substring because the real label also carries the payment day.
        assertTrue(shown(text(R.string.guias_paid_on, "").trim(), substring = true))
        assertTrue(!shown(text(R.string.guias_state_open)) && !shown(text(R.string.guias_report_with_receipt)))

        // The stand-in holds the receipt, as the app uploaded it, linked to the guia.
        val guia = runBlocking { GuiaService(api).listGuias(thisMonth.toString()).single() }
        assertEquals("pago", guia.status)
        // The guia must link a receipt document; downloading it through the app's service proves
        // the stored copy round-trips with both its content and its name.
        val stored = runBlocking { DocumentService(api).downloadAndDecryptDocument(guia.comprovanteDocId!!) }
        assertArrayEquals(receipt, stored.data)
        assertEquals("comprovante.pdf", stored.filename)
    }
}
