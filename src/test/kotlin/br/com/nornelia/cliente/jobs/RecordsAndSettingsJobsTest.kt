package br.com.nornelia.cliente.jobs

import android.content.res.Configuration
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.UserProfile
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.AcervoService
import br.com.nornelia.cliente.service.EmptyResponse
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.ui.components.formatBRL
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings' jobs: records, reports, document types, profile, language and cache. */
@RunWith(RobolectricTestRunner::class)
class RecordsAndSettingsJobsTest {
    private val standIn = StandIn()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Built on each access from SecureStorage, so calls made after signedIn carry the stored
     * session.
     */
    private val api get() = APIService(SecureStorage(standIn.context))

    private fun text(id: Int, vararg args: Any) = standIn.context.getString(id, *args)

    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun await(matcher: SemanticsMatcher) = standIn.awaitUntil { shown(matcher) }

    /**
     * Kotlin's toByteArray uses UTF-8, so accented text such as "Alvará" is encoded as UTF-8
     * bytes.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /** Signed in, the company's data confirmed (so its dialog stays away), the app started. */
    private fun launchSignedIn(before: () -> Unit = {}) {
        standIn.signedIn()
        // Confirming the company data before launch keeps the data-check dialog from covering the
        // screens under test.
        runBlocking {
            api.request<EmptyResponse>(
                "dados_confirmar", body = mapOf("empresas" to listOf(mapOf("empresa_id" to standIn.empresaId))),
            )
        }
        // Runs after sign-in and before launch, so anything it seeds is already there when the app
        // first loads.
        before()
        standIn.launch()
        // The company's name on screen marks the app as loaded and signed in.
        await(hasText("Padaria Exemplo"))
    }

    private fun openSettings() {
        // The profile tab label can occur more than once, so the first match is tapped.
        compose.onAllNodes(hasText(text(R.string.nav_tab_profile))).onFirst().performClick()
        await(hasText(text(R.string.settings_title)))
    }

    private fun launchOnSettings(before: () -> Unit = {}) {
        launchSignedIn(before)
        openSettings()
    }

    /** Scrolls the screen's list until [label] is in view; fails when it has none. */
    private fun scrollToInList(label: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))

    /** Scrolls Settings to the [index]th entry with [label] and taps it. */
    private fun tapEntry(label: String, index: Int = 0) {
        // index chooses between entries that share a label; performScrollTo brings the entry on
        // screen before the tap.
        compose.onAllNodes(hasText(label))[index].performScrollTo().performClick()
    }

    @Test
    fun companyRecordsAndAPersonalDocumentDeleted() {
        // Ten days out, close enough for the licence to be flagged as expiring soon.
        val validade = LocalDate.now().plusDays(10).toString()
        standIn.office(
            """{"action":"acervo","empresa_id":${standIn.empresaId},"tipo_id":1,"file_name":"contrato-social.txt",
               "mime_type":"text/plain","content_b64":"${b64("Contrato")}"}""",
        )
        standIn.office(
            """{"action":"acervo","empresa_id":${standIn.empresaId},"tipo_id":3,"file_name":"alvara.txt",
               "mime_type":"text/plain","content_b64":"${b64("Alvará")}","data_validade":"$validade"}""",
        )
        // Lambdas, because the session exists only once launchOnSettings has called signedIn;
        // userId() is first evaluated inside the hook.
        val userId = { SecureStorage(standIn.context).getSession()!!.userId }
        val pessoaDocs = { runBlocking { AcervoService(api).getPessoaDocuments(userId()) } }
        launchOnSettings {
            runBlocking {
                // Personal document of type 5, uploaded before launch so the personal documents
                // screen lists it.
                AcervoService(api).uploadPessoaDocument(
                    userId(), 5, standIn.empresaId, "RG".toByteArray(), "rg.txt", "text/plain", descricao = "RG da Ana",
                )
            }
        }

        tapEntry(text(R.string.acervo_company_title))
        // Two of the three required types are there; the CNPJ card is missing, the licence expires soon.
        await(hasText(text(R.string.acervo_required_progress, 2, 3)))
        // Each heading, the expiring-soon flag, the missing type's card and the contract's entry
        // are scrolled to in turn, and a missing one fails the scroll.
        val seen = listOf("Cartão CNPJ", text(R.string.acervo_expiring_soon), "Constituição", "Licenças e certidões")
        (seen + "Contrato social").forEach(::scrollToInList)
        compose.onAllNodes(hasText("Contrato social")).onFirst().performClick()
        // The viewer: the decrypted file's name in its bar.
        await(hasText("contrato-social.txt"))
        // A text/plain file has no preview, so the viewer shows the unsupported-type message.
        compose.onNode(hasText(text(R.string.docdetail_unsupported_type))).assertExists()
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()
        // Going back returns to the records screen with the same count of 2 out of 3 required
        // types.
        await(hasText(text(R.string.acervo_required_progress, 2, 3)))
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()

        await(hasText(text(R.string.settings_my_documents)))
        tapEntry(text(R.string.settings_my_documents))
        await(hasText("RG da Ana"))
        // The trash icon first shows a confirmation dialog; only its Delete button removes the
        // document.
        compose.onNode(hasContentDescription(text(R.string.delete))).performClick()
        compose.onNode(hasText(text(R.string.acervo_delete_message))).assertExists()
        compose.onNode(hasText(text(R.string.delete))).performClick()
        await(hasText(text(R.string.acervo_no_personal_title)))
        assertTrue(pessoaDocs().isEmpty())
    }

    @Test
    fun myTaxesForAYearAndMyDocumentsForAPeriod() {
        val ano = LocalDate.now().year
        // Each slip is due on the 20th of its competencia month.
        fun guia(competencia: String, tipo: String, valor: String) = standIn.office(
            """{"action":"guia","empresa_id":${standIn.empresaId},"competencia":"$competencia","tipo":"$tipo",
               "tipo_nome":"$tipo","valor":"$valor","descricao":"$tipo $competencia","codigo_barras":"8460000001",
               "data_vencimento":"$competencia-20"}""",
        )
        guia("$ano-01", "DAS", "100.50")
        guia("$ano-03", "DAS", "200")
        guia("$ano-03", "DARF", "50")
        // From the previous year, so the yearly total is only 100.50 + 200 + 50 = 350.5, with 999
        // left out.
        guia("${ano - 1}-12", "DAS", "999")
        // Both extratos are in the same fixed year; the period picked below starts after the
        // earlier one and so keeps only the later one.
        val extratos = listOf("2025-01" to "Extrato de janeiro", "2025-03" to "Extrato de março")
        extratos.forEach { (competencia, descricao) ->
            standIn.office(
                """{"action":"document","empresa_id":${standIn.empresaId},"file_name":"extrato.txt","mime_type":"text/plain",
                   "content_b64":"${b64(descricao)}","doc_tipo_id":6,"competencia":"$competencia",
                   "descricao":"$descricao"}""",
            )
        }
        launchOnSettings()

        tapEntry(text(R.string.reports_my_taxes))
        await(hasText(text(R.string.reports_total_year, formatBRL(350.5))))
        // DAS: January and March, and their sum; DARF: March; last year's slip left out of the total.
        listOf(formatBRL(100.5), formatBRL(200.0), text(R.string.reports_total_value, formatBRL(300.5)), "DARF")
            .forEach(::scrollToInList)
        // DARF's own total, which is its single March slip of 50.
        scrollToInList(text(R.string.reports_total_value, formatBRL(50.0)))
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()

        // The report's "My documents", the second entry of that name.
        await(hasText(text(R.string.reports_my_taxes)))
        // Index 1 is the reports' entry; a Settings entry with the same label comes first.
        tapEntry(text(R.string.reports_my_documents), 1)
        await(hasText(text(R.string.reports_period_start)))
        // Digits as MMddyyyy: the start falls after the January extrato, and the end closes the
        // year.
        pickDate(text(R.string.reports_period_start), "02012025")
        pickDate(text(R.string.reports_period_end), "12312025")
        compose.onNode(hasText(text(R.string.search))).performClick()
        await(hasText("Extrato de março"))
        // Exactly one document matches the period.
        compose.onNode(hasText(text(R.string.acervo_doc_count, 1))).assertExists()
        assertFalse(shown(hasText("Extrato de janeiro")))
    }

    /** Opens the period field [label]'s date picker, types [digits] (MMddyyyy, en-US) in its text input, confirms. */
    private fun pickDate(label: String, digits: String) {
        compose.onNode(hasText(label)).performClick()
        // Found by the date picker's English content description, so this relies on the test
        // running with an English default locale.
        val textInputMode = hasContentDescription("Switch to text input mode", substring = true, ignoreCase = true)
        await(textInputMode)
        compose.onNode(textInputMode).performClick()
        // The text field of the picker's input mode is found by its set-text action and its "Date"
        // label.
        await(hasSetTextAction() and hasText("Date", substring = true))
        compose.onNode(hasSetTextAction() and hasText("Date", substring = true)).performTextInput(digits)
        compose.onNode(hasText(text(R.string.ok))).performClick()
        // The field then shows the ISO form: the hard-coded year 2025, with the first two digits
        // as the month and the next two as the day.
        await(hasText("2025-${digits.take(2)}-${digits.substring(2, 4)}"))
    }

    /**
     * The 2000 dp height lays out every type without scrolling, so the bounds comparisons below
     * see every node.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    fun documentTypesGroupedByCategory() {
        launchOnSettings()
        tapEntry(text(R.string.settings_document_types))
        await(hasText("Nota fiscal eletrônica"))
        // Each type below its category's heading and above the next one; categories in order.
        val top = { t: String -> compose.onAllNodes(hasText(t)).onFirst().fetchSemanticsNode().boundsInRoot.top }
        // Categories in the order the screen must show them, each with the types expected under
        // its heading.
        val categorias = listOf(
            "extratos" to listOf("Extrato bancário"), "folha" to listOf("Folha de pagamento"),
            "guias" to listOf("Documento de Arrecadação do Simples Nacional", "DARF", "Boleto"),
            "notas" to listOf("Nota fiscal eletrônica", "Nota fiscal de serviço"),
            "outros" to listOf("Comprovante de pagamento", "Outros"),
        )
        // Each category heading lies strictly above the next one.
        categorias.zipWithNext().forEach { (a, b) -> assertTrue(top(a.first) < top(b.first)) }
        // Every type lies below its own heading and above the next heading; the last category has
        // no next heading and is bounded by Float.MAX_VALUE.
        categorias.forEachIndexed { i, (categoria, tipos) ->
            val next = categorias.getOrNull(i + 1)?.let { top(it.first) } ?: Float.MAX_VALUE
            tipos.forEach { assertTrue(it, top(it) > top(categoria) && top(it) < next) }
        }
        // Each of the three direction labels appears at least once.
        listOf(R.string.doctypes_dir_received, R.string.doctypes_dir_send, R.string.doctypes_dir_both)
            .forEach { compose.onAllNodes(hasText(text(it))).onFirst().assertExists() }
    }

    @Test
    fun profileEditedAndSaved() {
        launchOnSettings()
        await(hasText("Ana Souza"))
        compose.onNode(hasText(text(R.string.edit))).performClick()
        // The name field is found by its editable text and its label; it is cleared before typing
        // so the old name is replaced, not extended.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.settings_field_name))).apply {
            performTextClearance()
            performTextInput("Ana Maria Souza")
        }
        compose.onNode(hasTestTag("settings.telefone")).performTextInput("11987654321")
        // The eleven digits typed are shown in the masked phone format.
        compose.onNode(hasTestTag("settings.telefone")).assert(hasText("(11) 98765-4321"))
        tapEntry(text(R.string.settings_save_changes))
        await(hasText(text(R.string.settings_profile_updated)))
        // Back to the read-only view, with the saved name once the profile has reloaded.
        await(hasText(text(R.string.edit)))
        await(hasText("Ana Maria Souza"))
        val profile = runBlocking { api.request<UserProfile>("user_profile", "GET") }
        assertEquals("Ana Maria Souza" to "(11) 98765-4321", profile.nome to profile.telefone)
    }

    @Test
    fun languageSwitchedToGerman() {
        launchOnSettings()
        tapEntry(text(R.string.language_de))
        // A copy of the configuration with a German locale resolves the expected German strings
        // without changing the test's own context.
        val deutsch = standIn.context.createConfigurationContext(
            Configuration(standIn.context.resources.configuration).apply { setLocale(Locale.GERMAN) },
        )
        // The recreated activity starts on the inbox, its tab labels in German.
        await(hasText(deutsch.getString(R.string.nav_tab_profile)))
        // The inbox's documents tab is also labelled in German.
        compose.onAllNodes(hasText(deutsch.getString(R.string.nav_tab_docs))).onFirst().assertExists()
        compose.onAllNodes(hasText(deutsch.getString(R.string.nav_tab_profile))).onFirst().performClick()
        await(hasText(deutsch.getString(R.string.settings_title)))
        // Choosing the system language again brings back labels in the test's default locale.
        tapEntry(deutsch.getString(R.string.language_system))
        await(hasText(text(R.string.nav_tab_profile)))
    }

    @Test
    fun cacheCleared() {
        // The text is repeated 200 times, giving 2200 bytes of content, so the cache size in
        // Settings is large enough to read in KB.
        standIn.office(
            """{"action":"document","empresa_id":${standIn.empresaId},"file_name":"nota.txt","mime_type":"text/plain",
               "content_b64":"${b64("Nota fiscal".repeat(200))}","doc_tipo_id":1,"competencia":"${YearMonth.now()}",
               "descricao":"Nota do mês"}""",
        )
        launchSignedIn()
        // The cache directory the document viewer writes to and Settings clears.
        val cache = File(standIn.context.cacheDir, "documents")
        // A document opened from the inbox lands in the cache.
        await(hasText("Nota do mês"))
        compose.onAllNodes(hasText("Nota do mês")).onFirst().performClick()
        // The detail shows the decrypted text file (no preview), kept in the cache as it arrived.
        standIn.awaitUntil {
            // Waits both for the detail screen and for at least one file in the cache; listFiles
            // returns null while the directory does not exist, hence orEmpty.
            shown(hasText(text(R.string.docdetail_unsupported_type))) && cache.listFiles().orEmpty().isNotEmpty()
        }
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()
        openSettings()
        // The expected label uses integer division of the cached bytes, e.g. 2200 bytes show as "2
        // KB".
        await(hasText("${cache.listFiles()!!.sumOf { it.length() } / 1024} KB"))
        tapEntry(text(R.string.settings_clear_cache))
        await(hasText("0 B"))
        // orEmpty treats a deleted directory the same as an empty one.
        assertTrue(cache.listFiles().orEmpty().isEmpty())
    }
}
