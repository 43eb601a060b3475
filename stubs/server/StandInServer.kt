/*
 * Host stand-in, not app code: the NorneLia backend can't be had, so this small server stands in
 * for it, written from the client's calls. Kotlin on the JDK's own HTTP server,
 * data in memory, on 127.0.0.1. It stores users, verifies login proofs, issues and expires tokens,
 * stores the encrypted blobs and fields as sent, and plays the office (Office.kt).
 *
 * Routes: `<base>?action=<name>` (flat actions; `auth/<name>.php` as the action value with the sub-action
 * in the body), `<base>/<path>.php?action=<sub>` (end-to-end paths), and `POST /office` outside the
 * base for the office's side. Errors are JSON {"error": code, "message": pt-BR text}; 401 only for a
 * missing, unknown or expired token. Tests start it in-process; `main` runs it alone.
 */
package br.com.nornelia.stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** The backend's stand-in on 127.0.0.1:[port] (0 = any free port); [now] is its clock in millis. */
class StandInServer(port: Int = 0, now: () -> Long = System::currentTimeMillis) {

    private val store = Store(now)
    private val officeSide = Office(store)
    private val accounts = Accounts(store, officeSide.id)
    private val documents = Documents(store)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val pool = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        createContext("/", ::serve)
        executor = pool
    }

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api"

    fun start(): StandInServer = apply { http.start() }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** The office's entry in-process: the same as `POST /office` with [json]. */
    fun office(json: String): JsonObject =
        gson.toJsonTree(synchronized(store) { officeSide.handle(JsonParser.parseString(json).asJsonObject) }).asJsonObject

    // ── Actions ──────────────────────────────────────────────────────────────

    /** Flat actions that take no token. */
    private val open: Map<String, (Call) -> Any> = mapOf(
        "invite_validate" to accounts::inviteValidate,
        "cliente_register" to accounts::clienteRegister,
        "refresh_token" to accounts::refreshToken,
    )

    /** Flat actions that take the session JWT. */
    private val withJwt: Map<String, (User, Call) -> Any> = mapOf(
        "get_e2e_access_token" to accounts::e2eAccessToken,
        "get_e2e_v3_keys" to accounts::groupKeys,
        "user_profile" to accounts::profile,
        "user_profile_update" to accounts::profileUpdate,
        "dados_para_confirmar" to accounts::dadosParaConfirmar,
        "dados_confirmar" to accounts::dadosConfirmar,
        "codigo_confirmado" to accounts::codigoConfirmado,
        "notif_register_token" to accounts::notifRegister,
        "notif_unregister_token" to accounts::notifUnregister,
        "notif_settings" to accounts::notifSettings,
        "doc_tipos_list" to documents::docTipos,
        "doc_list" to documents::docList,
        "doc_confirm" to documents::docConfirm,
        "mark_read" to documents::markRead,
        "anf_monat_list" to documents::anfMonatList,
        "anf_offen_count" to documents::anfOffenCount,
        "guias_list" to documents::guiasList,
        "guia_pago" to documents::guiaPago,
        "report_meus_impostos" to documents::meusImpostos,
        "report_meus_documentos" to documents::meusDocumentos,
        "acervo_empresa_completeness" to documents::acervoCompleteness,
        "acervo_empresa_list" to documents::acervoEmpresaList,
        "acervo_pessoa_list" to documents::acervoPessoaList,
        "acervo_pessoa_delete" to documents::acervoPessoaDelete,
    )

    private fun unknown(): Nothing = throw notFound("Ação desconhecida.")

    private fun flat(action: String, c: Call): Any =
        open[action]?.invoke(c) ?: withJwt[action]?.invoke(store.userFor(c, Kind.JWT), c) ?: unknown()

    /** The `.php` endpoints, reached by path or as the action value, with their sub-action. */
    private fun endpoint(path: String, sub: String?, c: Call): Any = when (path) {
        "auth/register.php" -> accounts.register(c)
        "auth/login.php" -> when (sub) {
            "challenge" -> accounts.challenge(c)
            "login" -> accounts.login(c)
            else -> unknown()
        }
        "auth/password.php" -> accounts.passwordOpen(sub, c) ?: accounts.password(sub, store.userFor(c, Kind.ACCESS), c)
        "documents/e2e_documents.php" -> documents.e2eDocument(sub, store.userFor(c, Kind.ACCESS), c)
        "documents/e2e_acervo.php" -> documents.e2eAcervo(sub, store.userFor(c, Kind.ACCESS), c)
        "account/delete.php" -> accounts.deleteAccount(sub, store.userFor(c, Kind.ACCESS), c)
        else -> unknown()
    }

    private fun route(path: String, c: Call): Any = when {
        path == "/office" && c.method == "POST" -> officeSide.handle(c.body)
        path == "/api" -> {
            val action = c.query["action"] ?: unknown()
            if (action.endsWith(".php")) endpoint(action, c.body.str("action"), c) else flat(action, c)
        }
        path.startsWith("/api/") -> endpoint(path.removePrefix("/api/"), c.query["action"], c)
        else -> unknown()
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private fun serve(exchange: HttpExchange) {
        val (status, answer) = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split("=", limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, Charsets.UTF_8) }
                k to v
            }
            val text = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val body = if (text.isBlank()) JsonObject() else runCatching { JsonParser.parseString(text).asJsonObject }
                .getOrElse { throw bad("Corpo JSON inválido.") }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val call = Call(exchange.requestMethod.uppercase(), query, body, bearer?.ifEmpty { null })
            200 to synchronized(store) { route(exchange.requestURI.path.trimEnd('/'), call) }
        } catch (e: ApiError) {
            e.status to mapOf("error" to e.code, "message" to e.message)
        } catch (e: Exception) {
            500 to mapOf("error" to "internal_error", "message" to "Erro interno do servidor.")
        }
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Runs the stand-in alone: `port` (default 8080) as the first argument; runs until killed. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080).start()
    val office = "http://127.0.0.1:${server.port}/office"
    println(
        """
        NorneLia backend stand-in: ${server.baseUrl}
        The office's side: POST $office with {"action": ..., ...}:
          company  {razao_social, nome_fantasia?, cnpj?, regime_tributario?, endereco?, cidade?, estado?, cep?} -> {empresa_id}
          invite   {email, nome?, empresa_id, key_pending?} -> {token, link}
          document {empresa_id, file_name, mime_type, content_b64, doc_tipo_id?, competencia, valor?, descricao?, vencimento?} -> {doc_id}
          guia     {empresa_id, competencia, tipo, tipo_nome, valor (or ai_valor, ai_confianca), descricao, codigo_barras, data_vencimento} -> {guia_id}
          request  {empresa_id, nome, descricao?, instrucoes?, doc_tipo_id?, competencia, data_limite, situacao?, recebido_em?, direcao?} -> {id}
          acervo   {empresa_id, tipo_id, file_name, mime_type, content_b64, data_validade?} -> {acervo_doc_id}
        e.g. curl -s -X POST $office -d '{"action":"company","razao_social":"Padaria Exemplo Ltda"}'
        """.trimIndent(),
    )
    Thread.currentThread().join()
}
