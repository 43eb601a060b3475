package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.jobs.StandIn
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's jobs end to end: the service classes, joined as the app joins them, against the
 * backend's stand-in (stubs/server) running in-process, which also plays the office; the job
 * tests' fixture [StandIn] starts it.
 */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {

    @get:Rule
    val standIn = StandIn()
    private lateinit var storage: SecureStorage
    private lateinit var api: APIService
    private lateinit var auth: AuthService
    private lateinit var docs: DocumentService
    private val empresaId get() = standIn.empresaId
    private val email get() = standIn.email
    private val senha get() = standIn.senha

    @Before
    fun setUp() {
        storage = SecureStorage(standIn.context)
        api = APIService(storage)
        auth = AuthService(api, storage)
        docs = DocumentService(api)
    }

    private fun office(json: String) = standIn.office(json)

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** Registers through an invite; the keys are then forgotten, as on a fresh start. */
    private suspend fun register(): RegisterResult =
        auth.register(standIn.invite(), "Ana Souza", email, senha).also { E2EV3CryptoService.zeroizeAllKeys(storage) }

    private suspend fun registerAndLogin(): RegisterResult = register().also {
        auth.login(email, senha)
        GruppenschluesselLader.lade(api)
    }

    private suspend fun refused(block: suspend () -> Unit): APIException =
        runCatching { block() }.exceptionOrNull() as? APIException ?: throw AssertionError("not refused")

    @Test
    fun inviteRegisterAndLoginWithGroupKeys() = runBlocking {
        val token = standIn.invite()
        val invite = auth.validateInvite(token)
        assertEquals("Padaria Exemplo", invite.clienteNome)
        assertEquals(email, invite.email)
        val registered = auth.register(token, "Ana Souza", email, senha)
        assertEquals(24, registered.recoveryCode.length)
        assertEquals(404, refused { auth.validateInvite(token) }.statusCode)
        E2EV3CryptoService.zeroizeAllKeys(storage)

        assertEquals(401, refused { auth.login(email, "senha-errada") }.statusCode)
        val login = auth.login(email, senha)
        assertEquals(registered.userId, login.userId)
        assertEquals(empresaId, login.clienteId)
        assertTrue(E2EV3CryptoService.hasKeys())
        assertEquals(setOf(empresaId), GruppenschluesselLader.lade(api))
        assertEquals(1, E2EV3CryptoService.cachedGroupKeyVersion(empresaId))
        assertTrue(auth.recoveryStatus().hasRecoveryCode)
    }

    @Test
    fun uploadedDocumentIsListedAndDecrypts() = runBlocking {
        registerAndLogin()
        val bytes = "Extrato de março".toByteArray()
        val sent = docs.uploadE2EDocument(
            bytes, "extrato-marco.pdf", "application/pdf", "2025-03", 6, empresaId,
            valor = 1234.5, observacao = "Conta corrente",
        )
        assertEquals("enviado", sent.status)

        val listed = docs.listDocuments(competencia = "2025-03").documentos!!.single()
        assertEquals(sent.docId, listed.id)
        assertEquals("cliente_contador", listed.direcao)
        assertEquals(1234.5, listed.displayValor!!, 0.0)
        assertEquals("Conta corrente", listed.displayDescricao)
        assertEquals("EXTRATO", listed.docTipoCodigo)
        assertTrue(docs.listDocuments(competencia = "2025-04").documentos!!.isEmpty())

        val opened = docs.downloadAndDecryptDocument(sent.docId)
        assertArrayEquals(bytes, opened.data)
        assertEquals("extrato-marco.pdf", opened.filename)
        assertEquals("application/pdf", opened.mimeType)
    }

    @Test
    fun officeDocumentIsListedOpenedAndConfirmed() = runBlocking {
        registerAndLogin()
        val content = "DAS 03/2025".toByteArray()
        val docId = office(
            """{"action":"document","empresa_id":$empresaId,"file_name":"das-2025-03.pdf","mime_type":"application/pdf",
            "content_b64":"${b64(content)}","doc_tipo_id":3,"competencia":"2025-03","valor":1234.5,
            "descricao":"DAS de março","vencimento":"2025-04-20"}""",
        ).get("doc_id").asInt

        val listed = docs.listDocuments().documentos!!.single()
        assertEquals(docId, listed.id)
        assertEquals("novo", listed.status)
        assertEquals("contador_cliente", listed.direcao)
        assertTrue(listed.isGuia)
        assertEquals(1234.5, listed.displayValor!!, 0.0)
        assertEquals("das-2025-03.pdf", E2EV3CryptoService.decryptFilename(listed.encryptedFilenameB64!!, listed.filenameIvHex!!, empresaId))

        val opened = docs.downloadAndDecryptDocument(docId)
        assertArrayEquals(content, opened.data)
        assertEquals("das-2025-03.pdf", opened.filename)
        docs.confirmDocument(docId)
        assertEquals("recebido", docs.listDocuments().documentos!!.single().status)
    }

    @Test
    fun recoveryCodeResetsAForgottenPassword() = runBlocking {
        val code = auth.register(standIn.invite(), "Ana Souza", email, senha).recoveryCode
        val identity = E2EV3CryptoService.x25519Private!!.copyOf()
        E2EV3CryptoService.zeroizeAllKeys(storage)

        auth.recoverWithCode(email, code.lowercase().chunked(4).joinToString("-"), "nova-senha-2")
        auth.login(email, "nova-senha-2")
        assertArrayEquals(identity, E2EV3CryptoService.x25519Private)
        assertEquals(setOf(empresaId), GruppenschluesselLader.lade(api))
        assertEquals(401, refused { auth.login(email, senha) }.statusCode)
    }

    @Test
    fun changedPasswordLogsIn() = runBlocking {
        registerAndLogin()
        assertEquals(24, auth.changePassword(senha, "outra-senha-3").length)
        E2EV3CryptoService.zeroizeAllKeys(storage)
        auth.login(email, "outra-senha-3")
        assertTrue(E2EV3CryptoService.hasKeys())
    }

    @Test
    fun expiredTokenIsRefreshedAndAFailedRefreshEndsTheSession() = runBlocking {
        registerAndLogin()
        val jwt = storage.getString("jwt")
        standIn.clock += 16 * 60_000L
        assertTrue(docs.listDocuments().documentos!!.isEmpty())
        assertTrue(auth.recoveryStatus().hasRecoveryCode)
        assertFalse(jwt == storage.getString("jwt"))

        standIn.clock += 31L * 24 * 60 * 60_000
        val expired = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { SessionEvents.expired.first() } }
        assertEquals(401, refused { docs.listDocuments() }.statusCode)
        expired.await()
        assertNull(storage.getString("jwt"))
    }

    @Test
    fun deletedAccountCannotLogIn() = runBlocking {
        registerAndLogin()
        docs.uploadE2EDocument("nota".toByteArray(), "nota.xml", "text/xml", "2025-03", 1, empresaId)
        val deletion = AccountDeletionService(api, storage)
        val preview = deletion.preview()
        assertEquals(1, preview.scope.empresaLinks)
        assertEquals(1, preview.scope.groupKeySlots)
        assertEquals(2, preview.scope.refreshTokens)
        assertEquals(1, preview.scope.documentsKept)
        assertTrue(preview.blockers.isEmpty())

        assertEquals(403, refused { deletion.deleteAccount(email, "senha-errada") }.statusCode)
        deletion.deleteAccount(email, senha)
        assertFalse(E2EV3CryptoService.hasKeys())
        assertEquals(401, refused { auth.login(email, senha) }.statusCode)
    }

    @Test
    fun guiaIsListedPaidWithAReceiptAndReported() = runBlocking {
        registerAndLogin()
        office(
            """{"action":"guia","empresa_id":$empresaId,"competencia":"2025-03","tipo":"DAS","tipo_nome":"Simples Nacional",
            "valor":321.09,"descricao":"DAS 03/2025","codigo_barras":"00020126580014br.gov.bcb.pix","data_vencimento":"2025-04-20"}""",
        )
        val guias = GuiaService(api)
        val guia = guias.listGuias("2025-03").single()
        assertEquals(321.09, guia.valor!!, 0.0)
        assertEquals("DAS 03/2025", guia.descricao)
        assertEquals("00020126580014br.gov.bcb.pix", guia.codigoPix)
        assertFalse(guia.istBezahlt)

        val receipt = docs.uploadE2EDocument("pago".toByteArray(), "comprovante.pdf", "application/pdf", "2025-04", 8, empresaId)
        guias.markPaid(guia.id, receipt.docId)
        val paid = guias.listGuias("2025-03").single()
        assertTrue(paid.istBezahlt)
        assertTrue(paid.hatBeleg)
        assertEquals(receipt.docId, paid.comprovanteDocId)

        val impostos = ReportService(api).getMeusImpostos(2025)
        assertEquals("Simples Nacional", impostos.tipos.single().tipo)
        assertEquals(321.09, impostos.tipos.single().meses[2], 1e-9)
        assertEquals(321.09, impostos.totalAno, 1e-9)
    }

    @Test
    fun acervoRecordsShowCompletenessAndOpen() = runBlocking {
        val userId = registerAndLogin().userId
        val content = "Alvará".toByteArray()
        val validade = LocalDate.now(ZoneId.of("America/Sao_Paulo")).plusDays(10).toString()
        val alvaraId = office(
            """{"action":"acervo","empresa_id":$empresaId,"tipo_id":3,"file_name":"alvara.pdf",
            "mime_type":"application/pdf","content_b64":"${b64(content)}","data_validade":"$validade"}""",
        ).get("acervo_doc_id").asInt
        val acervo = AcervoService(api)

        val completeness = acervo.getEmpresaCompleteness(empresaId)
        assertEquals(3, completeness.totalRequired)
        assertEquals(1, completeness.totalPresent)
        assertEquals(listOf(1, 2), completeness.missing.map { it.tipoId })
        assertEquals(10, completeness.expiringSoon.single().diasRestantes)
        assertEquals("ALVARA", acervo.getEmpresaDocuments(empresaId).single().tipoCodigo)
        assertArrayEquals(content, acervo.downloadAndDecryptDocument(alvaraId).data)

        val rg = acervo.uploadPessoaDocument(userId, 5, empresaId, "RG".toByteArray(), "rg.png", "image/png", descricao = "Meu RG")
        val mine = acervo.getPessoaDocuments(userId).single()
        assertEquals("Meu RG", mine.displayDescricao)
        assertEquals("rg.png", acervo.downloadAndDecryptDocument(rg.acervoDocId).filename)
        acervo.deletePessoaDocument(rg.acervoDocId)
        assertTrue(acervo.getPessoaDocuments(userId).isEmpty())
    }
}
