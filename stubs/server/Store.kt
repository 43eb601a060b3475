/*
 * Host stand-in, not app code: the in-memory data of the backend that can't be had (users,
 * companies, group-key slots, tokens, documents, guias, requests, records), shared by the stand-in
 * server's handlers. Everything is kept as the client sent it; nothing persists.
 */
package br.com.nornelia.stubs.server

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal const val OFFICE_NAME = "Escritório Modelo Contabilidade"
private const val MINUTE = 60_000L

/** A refused request: HTTP status, error code and the pt-BR text the app shows. */
internal class ApiError(val status: Int, val code: String, message: String) : Exception(message)

internal fun bad(message: String, code: String = "invalid_request") = ApiError(400, code, message)
internal fun denied(message: String, code: String = "forbidden") = ApiError(403, code, message)
internal fun notFound(message: String = "Não encontrado.") = ApiError(404, "not_found", message)

/** One request: its method, query, JSON body, and [p], the body with the query's parameters added. */
internal class Call(val method: String, val query: Map<String, String>, val body: JsonObject, val bearer: String?) {
    val p: JsonObject = body.deepCopy().also { p -> query.forEach { (k, v) -> if (!p.has(k)) p.addProperty(k, v) } }
}

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.need(key: String): String =
    str(key)?.takeIf { it.isNotBlank() } ?: throw bad("Campo obrigatório ausente: $key.")
internal fun JsonObject.int(key: String): Int? = str(key)?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
internal fun JsonObject.needInt(key: String): Int = int(key) ?: throw bad("Campo obrigatório ausente: $key.")

/** Token kinds and their lives: the session JWT, the end-to-end access token, the refresh token, a password reset's. */
internal enum class Kind(val life: Long) { JWT(15 * MINUTE), ACCESS(15 * MINUTE), REFRESH(30 * 24 * 60 * MINUTE), RESET(60 * MINUTE) }

internal class Token(val userId: Int, val kind: Kind, val expiresAt: Long)
internal class Nonce(val userId: Int, val purpose: String, val expiresAt: Long)

internal class User(val id: Int, var email: String, var nome: String) {
    var salt = ""
    var time = 0
    var mem = 0
    var par = 0
    var verifier = ByteArray(0)
    var x25519Pub = ""
    var ed25519Pub = ""
    var x25519PrivEnc = ""
    var ed25519PrivEnc = ""
    var privEncNonce = ""
    var recoveryHash = ByteArray(0)
    var recoveryBlob = ""
    var recoveryNonce = ""
    var recoveryConfirmed = false
    val profile = mutableMapOf<String, String?>()
    val notifPrefs = mutableMapOf("new_document" to "1", "doc_status" to "1", "guia" to "1")
    val pushTokens = mutableMapOf<String, String>()
}

/** A client company: its registration data, members, and group keys by version. */
internal class Empresa(val id: Int, val data: MutableMap<String, Any?>) {
    val keys = mutableMapOf<Int, ByteArray>()
    val members = mutableSetOf<Int>()
    val version: Int get() = keys.keys.max()
    val nome: String get() = (data["nome_fantasia"] ?: data["razao_social"]) as String
}

internal class Slot(
    val id: Int, val userId: Int, val groupId: Int, val version: Int,
    val ephemeralPub: String, val wrappedKey: String, val nonce: String,
)

internal class Invite(val token: String, val email: String, val nome: String?, val empresaId: Int) {
    var claimed = false
    var usedBy: Int? = null
}

/** A document: reserved first, then [body] holds the upload as sent (office documents alike). */
internal class Doc(val id: Int, val empresaId: Int, val uploaderId: Int, val version: Int, val reservedUntil: Long) {
    var body: JsonObject? = null
    var direcao = "cliente_contador"
    var status = "enviado"
    var criadoEm = ""
}

/** A permanent record: a company's ([usuarioId] null) or a person's. */
internal class AcervoDoc(
    val id: Int, val empresaId: Int, val usuarioId: Int?, val tipoId: Int,
    val uploaderId: Int, val version: Int, val reservedUntil: Long,
) {
    var body: JsonObject? = null
    var createdAt = ""
}

internal class Store(val now: () -> Long) {
    private val seqs = HashMap<String, Int>()
    val users = HashMap<Int, User>()
    /** Ed25519 public keys by user id; kept after an account is deleted, for its documents. */
    val signerKeys = HashMap<Int, String>()
    val userNames = HashMap<Int, String>()
    val empresas = LinkedHashMap<Int, Empresa>()
    val slots = mutableListOf<Slot>()
    val invites = HashMap<String, Invite>()
    val tokens = HashMap<String, Token>()
    val nonces = HashMap<String, Nonce>()
    val docs = LinkedHashMap<Int, Doc>()
    val acervo = LinkedHashMap<Int, AcervoDoc>()
    val guias = LinkedHashMap<Int, MutableMap<String, Any?>>()
    val requests = LinkedHashMap<Int, MutableMap<String, Any?>>()

    fun next(kind: String): Int = seqs.merge(kind, 1, Int::plus)!!

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), true) }

    // ── Tokens and nonces ────────────────────────────────────────────────────

    fun issue(userId: Int, kind: Kind): String =
        Crypto.hex(Crypto.bytes(32)).also { tokens[it] = Token(userId, kind, now() + kind.life) }

    /** The caller behind the bearer token of [kind]; 401 when it is missing, unknown or expired. */
    fun userFor(call: Call, kind: Kind): User {
        val value = call.bearer ?: throw ApiError(401, "token_missing", "Sessão expirada. Faça login novamente.")
        val token = tokens[value]?.takeIf { it.kind == kind }
            ?: throw ApiError(401, "invalid_token", "Sessão expirada. Faça login novamente.")
        if (token.expiresAt <= now()) {
            tokens.remove(value)
            throw ApiError(401, "token_expired", "Sessão expirada. Faça login novamente.")
        }
        return users[token.userId] ?: throw ApiError(401, "invalid_token", "Sessão expirada. Faça login novamente.")
    }

    fun revoke(userId: Int, vararg kinds: Kind) {
        tokens.values.removeIf { it.userId == userId && it.kind in kinds }
    }

    fun newNonce(userId: Int, purpose: String): String =
        Crypto.hex(Crypto.bytes(32)).also { nonces[it] = Nonce(userId, purpose, now() + 5 * MINUTE) }

    /** Consumes the user's nonce for [purpose]: its bytes, or null when unknown, foreign or stale. */
    fun takeNonce(hex: String?, userId: Int, purpose: String): ByteArray? {
        val key = hex?.lowercase() ?: return null
        val nonce = nonces[key]?.takeIf { it.userId == userId } ?: return null
        nonces.remove(key)
        return if (nonce.purpose == purpose && nonce.expiresAt > now()) Crypto.unhex(key) else null
    }

    // ── Companies and group keys ─────────────────────────────────────────────

    fun member(user: User, empresaId: Int?): Empresa =
        empresas[empresaId]?.takeIf { user.id in it.members }
            ?: throw denied("Você não tem acesso a esta empresa.", "not_a_member")

    /** The companies a listing covers: the user's, narrowed to `empresa_id` when given. */
    fun scope(user: User, call: Call): Set<Int> {
        val mine = empresas.values.filter { user.id in it.members }.map { it.id }.toSet()
        return call.p.int("empresa_id")?.takeIf { it > 0 }?.let { mine.intersect(setOf(it)) } ?: mine
    }

    fun addMember(empresa: Empresa, user: User) {
        empresa.members += user.id
        grantSlots(empresa, user)
    }

    /** The office's part of the key exchange: wraps each key version the member lacks to their X25519 key. */
    fun grantSlots(empresa: Empresa, user: User) {
        empresa.keys.forEach { (version, key) ->
            if (!hasSlot(user, empresa.id, version)) {
                val (ephemeral, wrapped, iv) = Crypto.wrap(key, Crypto.unhex(user.x25519Pub))
                slots += Slot(next("slot"), user.id, empresa.id, version, ephemeral, wrapped, iv)
            }
        }
    }

    fun hasSlot(user: User, groupId: Int, version: Int) =
        slots.any { it.userId == user.id && it.groupId == groupId && it.version == version }

    fun empresaJson(e: Empresa): Map<String, Any?> =
        mapOf("id" to e.id, "escritorio_nome" to OFFICE_NAME) + e.data

    // ── Time ─────────────────────────────────────────────────────────────────

    /** Now in UTC as "yyyy-MM-dd HH:mm:ss". */
    fun timestamp(plusMillis: Long = 0): String = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .format(Instant.ofEpochMilli(now() + plusMillis).atOffset(ZoneOffset.UTC))

    fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(ZoneId.of("America/Sao_Paulo")).toLocalDate()

    /** Days from today to [date] (yyyy-MM-dd...), negative once past; null when it is no date. */
    fun daysUntil(date: String?): Int? = date?.let {
        runCatching { (LocalDate.parse(it.take(10)).toEpochDay() - today().toEpochDay()).toInt() }.getOrNull()
    }
}
