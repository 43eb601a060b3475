/*
 * Drives UploadViewModel, GuiasViewModel and ReportViewModel against the backend of the StandIn
 * rule. Guias are created through office(), and results are read back through the view models or
 * DocumentService. Each test first calls signIn, then waits with awaitUntil, because the view
 * models finish their work asynchronously. today is taken in America/Sao_Paulo, so the month
 * strings and due dates follow that zone's calendar.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application
import android.net.Uri
import br.com.nornelia.cliente.jobs.StandIn
import br.com.nornelia.cliente.model.Guia
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.DocumentService
import br.com.nornelia.cliente.service.SecureStorage
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, through the ViewModels against the backend's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {

    @get:Rule
    val standIn = StandIn()
    /**
     * The custom getters read the rule's values on each access, not when the class is constructed,
     * which is before the rule has run.
     */
    private val app get() = standIn.context as Application
    private val storage get() = SecureStorage(app)
    private val empresaId get() = standIn.empresaId
    /**
     * Computed once per test instance and shared by every date the tests derive.
     */
    private val today = LocalDate.now(ZoneId.of("America/Sao_Paulo"))

    private fun office(json: String) = standIn.office(json)
    private fun signIn() = standIn.signedIn()
    private fun awaitUntil(done: () -> Boolean) = standIn.awaitUntil(done = done)

    /**
     * Writes the text into a cache file and returns its file Uri, which stands for a picked file.
     */
    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    @Test
    fun uploadReadsTheYearFirstMonthAndADotValueAndRefusesMonth13() {
        signIn()
        val vm = UploadViewModel(app)
        vm.empresaId = empresaId
        vm.addFiles(listOf(file("a.pdf", "A")), app)
        // Files are queued asynchronously, so the test waits for the queue before setting the
        // month and the value.
        awaitUntil { vm.queue.size == 1 }
        // The year comes first with a slash and a one-digit month, and the value uses a dot as the
        // decimal mark; they must read as March 2024 and 1234.5.
        vm.competenciaEingabe = "2024/3"
        vm.valorEingabe = "1234.5"
        vm.uploadAll()
        awaitUntil { vm.queue.isEmpty() }

        // A month past 12 is refused and the item's own month is used.
        vm.addFiles(listOf(file("b.pdf", "B")), app)
        awaitUntil { vm.queue.size == 1 }
        vm.competenciaEingabe = "13/2024"
        vm.uploadAll()
        awaitUntil { vm.queue.isEmpty() }

        val docs = DocumentService(APIService(storage))
        // A fresh DocumentService over the same storage reads what the server stored, not what the
        // view model holds.
        val march = runBlocking { docs.listDocuments(competencia = "2024-03").documentos!! }
        // March holds only the first file's value, so the second file did not land there.
        assertEquals(listOf(1234.5), march.map { it.displayValor })
        val now = runBlocking { docs.listDocuments(competencia = vm.currentCompetencia).documentos!! }
        // The refused month falls back to currentCompetencia, where exactly one document is
        // expected.
        assertEquals(1, now.size)
    }

    @Test
    fun guiasAreOpenOverdueOrPaidAndOnlyOpenOnesAreSummed() {
        signIn()
        // The first seven characters of the ISO date give the "YYYY-MM" month.
        val month = today.toString().take(7)
        // Creates a guia for the current month and returns its id; the due date relative to today
        // decides whether it is open or overdue.
        fun guia(valor: String, vencimento: LocalDate) = office(
            """{"action":"guia","empresa_id":$empresaId,"competencia":"$month","tipo":"DAS","tipo_nome":"Simples",
            "valor":"$valor","descricao":"DAS","codigo_barras":"0001","data_vencimento":"$vencimento"}""",
        ).get("guia_id").asInt
        // Due in 5 days means open; the next, due yesterday, is overdue; the 999 guia is the one
        // paid below.
        guia("100.5", today.plusDays(5))
        guia("50", today.minusDays(1))
        val paid = guia("999", today.plusDays(9))

        val vm = GuiasViewModel(app)
        awaitUntil { !vm.isLoading && vm.guias.size == 3 }
        var done = false
        // Reports payment for the 999 guia, with null as the second argument, and sets done in the
        // completion callback.
        vm.zahlungMelden(vm.guias.first { it.id == paid }, null) { done = true }
        // Waits for both the callback and the reloaded list showing exactly one paid guia.
        awaitUntil { done && vm.guias.count { it.istBezahlt } == 1 && !vm.isLoading }

        assertEquals(
            setOf(Guia.Zustand.OFFEN, Guia.Zustand.UEBERFAELLIG, Guia.Zustand.BEZAHLT),
            vm.guias.map { it.zustand }.toSet(),
        )
        // Open and overdue guias both count as open: 2. The paid one does not.
        assertEquals(2, vm.anzahlOffen)
        // 100.5 + 50 = 150.5; the paid 999 is left out.
        assertEquals(150.5, vm.summeOffen!!, 0.001)
    }

    @Test
    fun taxReportSumsMonthsAndTakesTheAiValueOnlyFromConfidence08() {
        signIn()
        val year = today.year
        // The %02d in the template is filled by format(month), so month 1 becomes "YYYY-01"; every
        // due date is 20 December of this year.
        fun guia(month: Int, fields: String) = office(
            """{"action":"guia","empresa_id":$empresaId,"competencia":"$year-%02d","tipo":"DAS","tipo_nome":"Simples",
            $fields,"descricao":"DAS","codigo_barras":"0001","data_vencimento":"$year-12-20"}""".format(month),
        )
        // Month 1 has 100 from valor plus 40 from ai_valor at confidence 0.8, the lowest accepted
        // value, giving 140.
        guia(1, """"valor":"100"""")
        guia(1, """"ai_valor":"40","ai_confianca":0.8""")
        // At 0.79 the AI value is ignored, so month 2 sums to 0.
        guia(2, """"ai_valor":"70","ai_confianca":0.79""")
        // A present valor of 10 wins over an ai_valor of 500, even at 0.99.
        guia(3, """"valor":"10","ai_valor":"500","ai_confianca":0.99""")

        val vm = ReportViewModel(app)
        vm.loadImpostos()
        awaitUntil { !vm.isLoading.value && vm.impostoTipos.value.isNotEmpty() }
        // single() also asserts that DAS is the only tax type.
        val das = vm.impostoTipos.value.single()
        // meses starts at January, so the first three entries are 140, 0 and 10.
        assertEquals(listOf(140.0, 0.0, 10.0), das.meses.take(3))
        // 140 + 0 + 10 = 150, for the type and for the year.
        assertEquals(150.0, das.total, 0.0)
        assertEquals(150.0, vm.totalAno.value, 0.0)
    }
}
