/*
 * Runs the company and document flows through MainActivity on a fixed 411×891 dp screen. Data is
 * set up before launch through StandIn's office, company and invite calls and through the app's
 * own services. After each action the test checks the UI and then what DocumentService or
 * APIService report. start launches and puts off the company-data dialog through its "Later" tag,
 * so every test except confirmCompanyData begins on the main shell; confirmCompanyData needs that
 * dialog and launches directly. Files the app receives are written to the cache directory and
 * handed over as FileProvider content Uris.
 */
package br.com.nornelia.cliente.jobs

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import br.com.nornelia.cliente.MainActivity
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.DocumentService
import br.com.nornelia.cliente.service.SchluesselStatus
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.ui.components.formatBRL
import br.com.nornelia.cliente.ui.settings.DadosParaConfirmar
import br.com.nornelia.cliente.util.AktiveFirma
import java.io.File
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs around a company's documents: the company, its data, the inbox, a document, uploads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DocumentJobsTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Taken once per test instance, so every document and assertion in a test uses the same month.
     */
    private val mes = YearMonth.now()

    private fun text(id: Int, vararg args: Any) = standIn.context.getString(id, *args)
    private fun shown(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun await(m: SemanticsMatcher) = standIn.awaitUntil { shown(m) }
    /**
     * Requiring isSelectable matches the navigation tab and not a heading with the same text.
     */
    private fun tab(id: Int) = compose.onNode(isSelectable() and hasText(text(id)))
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label)))
    /**
     * This scrolls the first scrollable container on screen until the matching node is in view.
     */
    private fun scrollTo(m: SemanticsMatcher) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m)
    private fun api() = APIService(SecureStorage(standIn.context))

    /** MainActivity started, the company-data dialog put off with "Later". */
    private fun start(intent: Intent? = null): ActivityScenario<MainActivity> {
        val scenario = standIn.launch(intent)
        await(hasTestTag("dc.dados.depois"))
        compose.onNode(hasTestTag("dc.dados.depois")).performClick()
        // The dialog's title disappearing is taken as proof that "Later" closed it.
        standIn.awaitUntil { !shown(hasText(text(R.string.dados_title))) }
        return scenario
    }

    /** An office document of [competencia] (this month unless told) for the first company; its id. */
    private fun officeDocument(name: String, mime: String, content: String, valor: String? = null, competencia: YearMonth = mes): Int {
        val b64 = Base64.getEncoder().encodeToString(content.toByteArray())
        // The JSON is built with string templates. The valor pair is added only when given: for
        // example, valor "3210.75" appends ,"valor":"3210.75". Every such document gets
        // doc_tipo_id 7, and the office's doc_id is returned.
        return standIn.office(
            """{"action":"document","empresa_id":${standIn.empresaId},"file_name":"$name","mime_type":"$mime",
               "content_b64":"$b64","doc_tipo_id":7,"competencia":"$competencia"${valor?.let { ",\"valor\":\"$it\"" } ?: ""}}""",
        ).get("doc_id").asInt
    }

    /** A file in another app's keeping, handed over as a content Uri. */
    private fun file(name: String): Uri {
        // The content is "%PDF-1.4 " followed by the name. The shared-file test later compares the
        // decrypted upload against exactly this text.
        val file = File(standIn.context.cacheDir, name).apply { writeText("%PDF-1.4 $name") }
        // The authority is built from the package name, so the Uri resolves through the app's own
        // provider.
        return FileProvider.getUriForFile(standIn.context, "${standIn.context.packageName}.fileprovider", file)
    }

    @Test
    fun chooseTheActiveCompanyAndSeeTheKeyExchangeNotice() {
        standIn.signedIn()
        val oficina = standIn.company("Oficina Dois Ltda", "Oficina Dois")
        standIn.invite(oficina)
        // A third company whose key the office has not wrapped for Ana yet.
        val loja = standIn.company("Loja Tres Ltda", "Loja Tres")
        // key_pending marks this invitation's company key as not yet wrapped.
        standIn.office("""{"action":"invite","email":"${standIn.email}","empresa_id":$loja,"key_pending":true}""")
        start()
        await(hasText("Padaria Exemplo"))
        await(hasTestTag("dc.schluessel.offen"))
        compose.onNode(hasText(text(R.string.key_exchange_pending_title))).assertExists()
        // SchluesselStatus.offen must hold exactly the pending company, not the invited one whose
        // key is ready.
        assertEquals(setOf(loja), SchluesselStatus.offen)

        compose.onNode(hasTestTag("dc.firmenKugel")).performClick()
        await(hasText("Oficina Dois"))
        compose.onNode(hasText("Oficina Dois")).performClick()
        // The title follows the choice, and the app works in that company from now on.
        standIn.awaitUntil { !shown(hasText("Padaria Exemplo")) }
        // A count of one means the chosen name now appears in a single place, not left over in the
        // picker.
        compose.onAllNodes(hasText("Oficina Dois")).assertCountEquals(1)
        assertEquals(oficina, AktiveFirma.empresaId)
    }

    @Test
    fun confirmCompanyData() {
        standIn.signedIn()
        standIn.launch()
        await(hasText(text(R.string.dados_title)))
        // Replacing the text, instead of appending to it, turns the city into exactly "Campinas".
        field(R.string.settings_field_city).performTextReplacement("Campinas")
        compose.onNode(hasTestTag("dc.dados.confirmar")).performClick()
        standIn.awaitUntil { !shown(hasText(text(R.string.dados_title))) }

        // single() fails if the account does not have exactly one company to confirm.
        val empresa = runBlocking { api().request<DadosParaConfirmar>("dados_para_confirmar", "GET") }.empresas.single()
        assertEquals(1, empresa.dadosConfirmados)
        assertEquals("Campinas", empresa.cidade)
    }

    @Test
    fun inboxShowsOfficeDocumentsOfEveryMonthDecryptedAndFiltersReceivedAndSent() {
        standIn.signedIn()
        // There are three documents: two from the office (this month with a value, and one three
        // months back) and one sent by the client. The first two count as received, the last as
        // sent.
        officeDocument("folha-$mes.pdf", "application/pdf", "%PDF-1.4 folha", valor = "3210.75")
        officeDocument("balancete-antigo.pdf", "application/pdf", "%PDF-1.4 balancete", competencia = mes.minusMonths(3))
        runBlocking {
            DocumentService(api()).uploadE2EDocument("extrato".toByteArray(), "extrato.txt", "text/plain", "$mes", 6, standIn.empresaId)
        }
        start()
        await(hasText("folha-$mes.pdf"))
        // The value appears in formatBRL's form, not as the raw "3210.75".
        compose.onNode(hasText(formatBRL(3210.75))).assertExists()
        compose.onNode(hasText("extrato.txt")).assertExists()
        compose.onNode(hasText("balancete-antigo.pdf")).assertExists()

        // The sent filter must hide the office documents and keep the client's own upload.
        compose.onNode(isSelectable() and hasText(text(R.string.inbox_filter_sent))).performClick()
        standIn.awaitUntil { !shown(hasText("folha-$mes.pdf")) }
        compose.onNode(hasText("extrato.txt")).assertExists()

        compose.onNode(isSelectable() and hasText(text(R.string.inbox_filter_received))).performClick()
        standIn.awaitUntil { !shown(hasText("extrato.txt")) }
        compose.onNode(hasText("folha-$mes.pdf")).assertExists()
    }

    @Test
    fun openADocumentDecryptedAndConfirmItsReceipt() {
        standIn.signedIn()
        val docId = officeDocument("aluguel.txt", "text/plain", "Aluguel de março: R$ 1.800,00")
        start()
        await(hasText("aluguel.txt"))
        compose.onNode(hasText("aluguel.txt")).performClick()
        // No preview for plain text: the decrypted file goes to another app.
        await(hasText(text(R.string.docdetail_unsupported_type)))
        compose.onNode(hasText("aluguel.txt")).assertExists()
        compose.onNode(hasText(text(R.string.docdetail_open_external))).performClick()
        // The document leaves through the next activity Robolectric recorded as started.
        val aberto = shadowOf(standIn.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, aberto.action)
        // The bytes are read back through the content resolver from the Uri in the intent, and
        // they must equal the plain text, so what leaves the app is decrypted.
        val conteudo = standIn.context.contentResolver.openInputStream(aberto.data!!)!!.use { it.readBytes().decodeToString() }
        assertEquals("Aluguel de março: R$ 1.800,00", conteudo)

        compose.onNode(hasText(text(R.string.docdetail_confirm_receipt))).performClick()
        standIn.awaitUntil { !shown(hasText(text(R.string.docdetail_confirm_receipt))) }
        // After confirming, the only document with status "recebido" is this one.
        val recebidos = runBlocking { DocumentService(api()).listDocuments(status = "recebido") }.documentos.orEmpty()
        assertEquals(listOf(docId), recebidos.map { it.id })
    }

    @Test
    fun uploadTwoFilesWithTypePeriodAndAmountThenSeeThemInRecentUploads() {
        standIn.signedIn()
        val scenario = start()
        tab(R.string.nav_tab_upload).performClick()
        await(hasText(text(R.string.upload_choose_files)))
        compose.onNode(hasText(text(R.string.upload_choose_files))).performClick()

        // The system's picker answers with the two files the person chose.
        lateinit var activity: MainActivity
        // Holding the activity lets the test answer the picker request it started.
        scenario.onActivity { activity = it }
        val pedido = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.action)
        val escolha = Intent().apply {
            // Two items in the ClipData stand for a multiple selection from the picker.
            clipData = ClipData.newRawUri(null, file("nota-1.pdf")).apply { addItem(ClipData.Item(file("nota-2.pdf"))) }
        }
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, escolha)
        await(hasText("nota-2.pdf"))

        compose.onNode(hasText(text(R.string.upload_type))).performClick()
        await(hasText("Nota fiscal eletrônica"))
        compose.onNode(hasText("Nota fiscal eletrônica")).performClick()
        field(R.string.upload_competencia).performTextReplacement(mes.format(DateTimeFormatter.ofPattern("MM/yyyy")))
        // The value is typed in Brazilian form, "1.234,56", and expected back below as 1234.56 on
        // both recent cards.
        field(R.string.upload_valor).performTextInput("1.234,56")
        scrollTo(hasText(text(R.string.upload_send_count, 2)))
        compose.onNode(hasText(text(R.string.upload_send_count, 2))).performClick()
        await(hasText(text(R.string.upload_success_all, 2)))

        val enviados = runBlocking { DocumentService(api()).listDocuments(direcao = "cliente_contador") }.documentos.orEmpty()
        // Both uploads must carry type id 1, the one picked in the menu, showing the type applies
        // to the whole batch.
        assertEquals(listOf(1, 1), enviados.map { it.docTipoId })
        // The competência typed as MM/yyyy must come back in YearMonth's yyyy-MM form.
        assertEquals(listOf("$mes", "$mes"), enviados.map { it.competencia })
        // The recent uploads are read again after the success shows.
        standIn.awaitUntil { runCatching { scrollTo(hasText("#${enviados.minOf { it.id }}")) }.isSuccess }
        compose.onAllNodes(hasText(formatBRL(1234.56))).assertCountEquals(2)
        compose.onNode(hasText(text(R.string.upload_recent))).assertExists()
    }

    @Test
    fun aSharedFileArrivesInUploadOnceAndIsSent() {
        standIn.signedIn()
        // An ACTION_SEND intent carrying the file as EXTRA_STREAM launches the app, as another
        // app's share would.
        val app = start(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, file("boleto-luz.pdf")))
        await(hasText("boleto-luz.pdf"))
        tab(R.string.nav_tab_upload).assertIsSelected()

        tab(R.string.nav_tab_docs).performClick()
        standIn.awaitUntil { !shown(hasText("boleto-luz.pdf")) }
        tab(R.string.nav_tab_upload).performClick()
        await(hasText("boleto-luz.pdf"))
        // After leaving the tab and coming back, the file is listed only once, not added a second
        // time.
        compose.onAllNodes(hasText("boleto-luz.pdf")).assertCountEquals(1)

        scrollTo(hasText(text(R.string.upload_send_count, 1)))
        compose.onNode(hasText(text(R.string.upload_send_count, 1))).performClick()
        await(hasText(text(R.string.upload_success_all, 1)))
        val docs = DocumentService(api())
        val enviado = runBlocking { docs.listDocuments(direcao = "cliente_contador") }.documentos!!.single()
        // Downloading and decrypting the sent document must give back the original file name and
        // bytes.
        val arquivo = runBlocking { docs.downloadAndDecryptDocument(enviado.id) }
        assertEquals("boleto-luz.pdf", arquivo.filename)
        assertEquals("%PDF-1.4 boleto-luz.pdf", arquivo.data.decodeToString())

        // Recreated (a rotation), the activity does not take the sent file again.
        app.recreate()
        await(hasText(text(R.string.upload_choose_files)))
        compose.waitForIdle()
        // No one-file send button appears after recreation, so the queue did not take the shared
        // file again.
        assertFalse(shown(hasText(text(R.string.upload_send_count, 1))))
    }
}
