/*
 * Host stand-in, not app code: the backend's account actions for the stand-in server (invites,
 * registration, login challenge and proof, tokens, password recovery and change, account deletion,
 * profile, company data, notification settings), written from the client's calls.
 */
package br.com.nornelia.stubs.server

import com.google.gson.JsonObject
import java.security.MessageDigest

/**
 * Handles account requests against the in-memory Store: a handler reads its fields from the call's
 * JSON parameters, changes users, invites, tokens, nonces, key slots or companies in the Store,
 * and either returns a map to send back or throws ApiError. Registration takes two calls:
 * clienteRegister marks an open invite for the matching email as claimed, and register then finds
 * that claimed invite by email, creates the user and adds them to the invite's company. Login,
 * recover_verify, setup_recovery, change and the delete confirm each need a nonce from challenge
 * or recover_challenge. proves consumes that nonce and checks the proof as HMAC-SHA256 over the
 * stored verifier or recovery hash. In recover_verify and change, credentials checks the new
 * fields before the proof, but the function it returns writes them only after the proof has
 * passed.
 */
internal class Accounts(private val s: Store, private val officeId: Int) {

    private fun wrongCredentials() = ApiError(401, "invalid_credentials", "E-mail ou senha incorretos.")
    private fun wrongProof() = denied("Senha atual incorreta.", "invalid_proof")
    private val ok = mapOf("success" to true)

    // ── Invites and registration ─────────────────────────────────────────────

    private fun openInvite(token: String?): Invite =
        s.invites[token]?.takeIf { it.usedBy == null } ?: throw notFound("Convite inválido ou já utilizado.")

    fun inviteValidate(c: Call): Any {
        val invite = openInvite(c.p.need("token"))
        return mapOf(
            "escritorio_nome" to OFFICE_NAME, "cliente_nome" to s.empresas.getValue(invite.empresaId).nome,
            "nome" to invite.nome, "email" to invite.email,
        )
    }

    /** Binds the invite to the person registering; auth/register.php then finds it by email. */
    fun clienteRegister(c: Call): Any {
        val invite = openInvite(c.p.need("token"))
        val email = c.p.need("email").trim()
        if (!email.equals(invite.email, true)) throw denied("Este convite é para outro e-mail.", "email_mismatch")
        if (s.userByEmail(email) != null) throw ApiError(409, "email_taken", "Este e-mail já está cadastrado.")
        invite.claimed = true
        return mapOf("usuario_id" to null, "email" to invite.email)
    }

    fun register(c: Call): Any {
        val email = c.p.need("email").trim()
        if (s.userByEmail(email) != null) throw ApiError(409, "email_taken", "Este e-mail já está cadastrado.")
        val invite = s.invites.values.firstOrNull { it.claimed && it.usedBy == null && it.email.equals(email, true) }
            ?: throw denied("Nenhum convite confirmado para este e-mail.", "no_invite")
        val apply = credentials(c.p, "")
        val pubs = listOf("x25519_pub", "ed25519_pub").map { c.p.need(it).lowercase() }
        if (pubs.any { runCatching { Crypto.unhex(it).size }.getOrNull() != 32 }) throw bad("Chave pública inválida.")
        val user = User(s.next("user"), email, c.p.str("nome")?.takeIf { it.isNotBlank() } ?: c.p.need("display_name"))
        apply(user)
        user.x25519Pub = pubs[0]
        user.ed25519Pub = pubs[1]
        s.users[user.id] = user
        s.signerKeys[user.id] = user.ed25519Pub
        s.userNames[user.id] = user.nome
        invite.usedBy = user.id
        s.addMember(s.empresas.getValue(invite.empresaId), user)
        return mapOf(
            "user_id" to user.id, "access_token" to s.issue(user.id, Kind.ACCESS),
            "refresh_token" to s.issue(user.id, Kind.REFRESH), "expires_in" to Kind.ACCESS.life / 1000,
        )
    }

    /**
     * Validates the credential fields (verifier, salt, Argon2 parameters, sealed private keys,
     * recovery material; named with [prefix]) and returns what stores them.
     */
    private fun credentials(p: JsonObject, prefix: String): (User) -> Unit {
        fun hex(key: String) = runCatching { Crypto.unhex(p.need(prefix + key)) }.getOrElse { throw bad("Campo inválido: $prefix$key.") }
        fun b64(key: String) = p.need(prefix + key).also {
            runCatching { Crypto.unb64(it) }.getOrElse { throw bad("Campo inválido: $prefix$key.") }
        }
        val verifier = hex("auth_verifier")
        val salt = hex("salt")
        val (time, mem, par) = listOf("argon2_time", "argon2_mem", "argon2_par").map { p.needInt(prefix + it) }
        if (verifier.size != 32 || salt.size < 16 || time < 3 || mem < 65536 || par < 4) {
            throw bad("Parâmetros de senha abaixo do mínimo.", "weak_parameters")
        }
        val keys = listOf(b64("x25519_priv_enc"), b64("ed25519_priv_enc"), Crypto.hex(hex("priv_enc_nonce")))
        val recoveryHash = hex("recovery_key_hash")
        val recovery = listOf(b64("recovery_blob"), Crypto.hex(hex("recovery_nonce")))
        return { u ->
            u.verifier = verifier
            u.salt = Crypto.hex(salt)
            u.time = time
            u.mem = mem
            u.par = par
            u.x25519PrivEnc = keys[0]
            u.ed25519PrivEnc = keys[1]
            u.privEncNonce = keys[2]
            u.recoveryHash = recoveryHash
            u.recoveryBlob = recovery[0]
            u.recoveryNonce = recovery[1]
        }
    }

    // ── Login and tokens ─────────────────────────────────────────────────────

    fun challenge(c: Call): Any {
        val user = s.userByEmail(c.p.need("email")) ?: throw wrongCredentials()
        return mapOf(
            "salt" to user.salt, "nonce" to s.newNonce(user.id, "login"),
            "argon2_time" to user.time, "argon2_mem" to user.mem, "argon2_par" to user.par,
        )
    }

    /** True when [proofHex] is HMAC-SHA256([key], nonce) for a live nonce of the user's (consumed either way). */
    private fun proves(user: User, key: ByteArray, nonceHex: String?, proofHex: String?, purpose: String): Boolean {
        val nonce = s.takeNonce(nonceHex, user.id, purpose) ?: return false
        val proof = runCatching { Crypto.unhex(proofHex!!) }.getOrNull() ?: return false
        return MessageDigest.isEqual(Crypto.hmac(key, nonce), proof)
    }

    fun login(c: Call): Any {
        val user = s.userByEmail(c.p.need("email")) ?: throw wrongCredentials()
        if (!proves(user, user.verifier, c.p.str("nonce"), c.p.str("login_proof"), "login")) throw wrongCredentials()
        val jwt = s.issue(user.id, Kind.JWT)
        val empresa = s.empresas.values.firstOrNull { user.id in it.members }
        return mapOf(
            "user_id" to user.id, "nome" to user.nome, "email" to user.email,
            "jwt" to jwt, "token" to jwt, "access_token" to s.issue(user.id, Kind.ACCESS),
            "refresh_token" to s.issue(user.id, Kind.REFRESH), "api_key" to Crypto.hex(Crypto.bytes(16)),
            "expires_in" to Kind.JWT.life / 1000,
            "cliente_id" to (empresa?.id ?: 0), "cliente_nome" to (empresa?.nome ?: ""),
            "escritorio_id" to officeId, "escritorio_nome" to OFFICE_NAME,
            "x25519_priv_enc" to user.x25519PrivEnc, "ed25519_priv_enc" to user.ed25519PrivEnc,
            "priv_enc_nonce" to user.privEncNonce, "x25519_pub" to user.x25519Pub, "ed25519_pub" to user.ed25519Pub,
        )
    }

    /** Rotates the refresh token: the old one is spent, a new one and a new JWT come back. */
    fun refreshToken(c: Call): Any {
        val old = c.p.str("refresh_token")
        val token = s.tokens[old]?.takeIf { it.kind == Kind.REFRESH && it.expiresAt > s.now() && it.userId in s.users }
        s.tokens.remove(old)
        if (token == null) throw ApiError(401, "invalid_refresh_token", "Sessão expirada. Faça login novamente.")
        val jwt = s.issue(token.userId, Kind.JWT)
        return mapOf("token" to jwt, "jwt" to jwt, "refresh_token" to s.issue(token.userId, Kind.REFRESH))
    }

    fun e2eAccessToken(user: User, c: Call): Any =
        mapOf("access_token" to s.issue(user.id, Kind.ACCESS), "expires_in" to Kind.ACCESS.life / 1000)

    fun groupKeys(user: User, c: Call): Any = mapOf(
        "group_key_slots" to s.slots.filter { it.userId == user.id }.map {
            mapOf(
                "key_version_id" to it.id, "group_id" to it.groupId, "version" to it.version,
                "ephemeral_pub" to it.ephemeralPub, "wrapped_key" to it.wrappedKey, "nonce" to it.nonce,
            )
        },
    )

    // ── auth/password.php ────────────────────────────────────────────────────

    /** The actions without a token: email_request, recover_challenge, recover_verify. */
    fun passwordOpen(sub: String?, c: Call): Any? = when (sub) {
        "email_request" -> {
            // A registered address gets a reset token and the mail a real server would send; an
            // unknown one gets nothing, and the answer is the same either way.
            s.userByEmail(c.p.need("email"))?.let { user ->
                println("Mail to ${user.email}: https://portal.example/redefinir-senha/${s.issue(user.id, Kind.RESET)}")
            }
            ok + ("message" to "Se o e-mail estiver cadastrado, enviaremos um link.")
        }
        "recover_challenge" -> {
            val user = s.userByEmail(c.p.need("email")) ?: throw notFound("E-mail não cadastrado.")
            mapOf(
                "nonce" to s.newNonce(user.id, "recovery"), "salt" to user.salt, "argon2_time" to user.time,
                "argon2_mem" to user.mem, "argon2_par" to user.par,
                "recovery_blob" to user.recoveryBlob, "recovery_nonce" to user.recoveryNonce,
            )
        }
        "recover_verify" -> {
            val user = s.userByEmail(c.p.need("email")) ?: throw notFound("E-mail não cadastrado.")
            val apply = credentials(c.p, "new_")
            if (!proves(user, user.recoveryHash, c.p.str("nonce"), c.p.str("recovery_proof"), "recovery")) {
                throw denied("Código de recuperação inválido.", "invalid_recovery_proof")
            }
            apply(user)
            s.revoke(user.id, Kind.REFRESH, Kind.JWT, Kind.ACCESS)
            mapOf("user_id" to user.id, "token_scope" to "password_reset")
        }
        else -> null
    }

    /** The actions with the end-to-end access token: recovery_status, setup_recovery, change. */
    fun password(sub: String?, user: User, c: Call): Any = when (sub) {
        "recovery_status" -> mapOf("has_recovery_code" to user.recoveryHash.isNotEmpty(), "email" to user.email)
        "setup_recovery" -> {
            if (!proves(user, user.verifier, c.p.str("current_nonce"), c.p.str("current_proof"), "login")) throw wrongProof()
            val hash = runCatching { Crypto.unhex(c.p.need("new_recovery_key_hash")) }.getOrElse { throw bad("Campo inválido.") }
            user.recoveryHash = hash
            user.recoveryBlob = c.p.need("new_recovery_blob")
            user.recoveryNonce = c.p.need("new_recovery_nonce")
            user.recoveryConfirmed = false
            ok
        }
        "change" -> {
            val apply = credentials(c.p, "new_")
            if (!proves(user, user.verifier, c.p.str("current_nonce"), c.p.str("current_proof"), "login")) throw wrongProof()
            apply(user)
            s.revoke(user.id, Kind.REFRESH, Kind.ACCESS)
            mapOf(
                "access_token" to s.issue(user.id, Kind.ACCESS), "refresh_token" to s.issue(user.id, Kind.REFRESH),
                "expires_in" to Kind.ACCESS.life / 1000,
            )
        }
        else -> throw notFound("Ação desconhecida.")
    }

    // ── account/delete.php ───────────────────────────────────────────────────

    fun deleteAccount(sub: String?, user: User, c: Call): Any = when (sub) {
        "preview" -> mapOf(
            "scope" to mapOf(
                "refresh_tokens" to s.tokens.values.count { it.userId == user.id && it.kind == Kind.REFRESH },
                "push_tokens" to user.pushTokens.size,
                "group_key_slots" to s.slots.count { it.userId == user.id },
                "org_key_slots" to 0,
                "empresa_links" to s.empresas.values.count { user.id in it.members },
                "documents_kept" to s.docs.values.count { it.uploaderId == user.id && it.body != null },
            ),
            "blockers" to emptyList<String>(),
        )
        "confirm" -> {
            if (!proves(user, user.verifier, c.p.str("nonce"), c.p.str("login_proof"), "login")) throw wrongProof()
            s.users.remove(user.id)
            s.tokens.values.removeIf { it.userId == user.id }
            s.nonces.values.removeIf { it.userId == user.id }
            s.slots.removeIf { it.userId == user.id }
            s.empresas.values.forEach { it.members -= user.id }
            ok
        }
        else -> throw notFound("Ação desconhecida.")
    }

    // ── Profile and companies ────────────────────────────────────────────────

    private val profileFields = listOf("telefone", "cpf", "endereco", "cidade", "estado", "cep")

    fun profile(user: User, c: Call): Any {
        val empresas = s.empresas.values.filter { user.id in it.members }
        return mapOf("id" to user.id, "nome" to user.nome, "email" to user.email) +
            profileFields.associateWith { user.profile[it] } +
            mapOf("empresa_id" to empresas.firstOrNull()?.id, "empresas" to empresas.map(s::empresaJson))
    }

    fun profileUpdate(user: User, c: Call): Any {
        c.p.str("nome")?.let { if (it.isBlank()) throw bad("O nome não pode ficar vazio.") else user.nome = it.trim() }
        profileFields.filter { it != "cpf" && c.p.has(it) }.forEach { user.profile[it] = c.p.str(it)?.trim() }
        s.userNames[user.id] = user.nome
        return mapOf("message" to "Perfil atualizado.")
    }

    fun dadosParaConfirmar(user: User, c: Call): Any {
        val empresas = s.empresas.values.filter { user.id in it.members }
        return mapOf(
            "needs_confirmation" to empresas.any { it.data["dados_confirmados"] != 1 },
            "empresas" to empresas.map { mapOf("empresa_id" to it.id, "role" to "cliente") + it.data },
        )
    }

    fun dadosConfirmar(user: User, c: Call): Any {
        val lista = c.p.getAsJsonArray("empresas") ?: throw bad("Campo obrigatório ausente: empresas.")
        lista.map { it.asJsonObject }.forEach { e ->
            val empresa = s.member(user, e.int("empresa_id"))
            listOf("razao_social", "nome_fantasia", "cnpj", "endereco", "cidade", "estado", "cep")
                .filter { e.has(it) }.forEach { empresa.data[it] = e.str(it) }
            empresa.data["dados_confirmados"] = 1
        }
        return ok
    }

    fun codigoConfirmado(user: User, c: Call): Any {
        user.recoveryConfirmed = true
        return ok
    }

    // ── Notifications ────────────────────────────────────────────────────────

    fun notifRegister(user: User, c: Call): Any {
        user.pushTokens[c.p.str("device_id") ?: "unknown"] = c.p.need("fcm_token")
        return mapOf("message" to "Token registrado.")
    }

    fun notifUnregister(user: User, c: Call): Any {
        user.pushTokens.remove(c.p.str("device_id") ?: "unknown")
        return mapOf("message" to "Token removido.")
    }

    fun notifSettings(user: User, c: Call): Any {
        if (c.method == "POST") {
            user.notifPrefs.keys.filter { c.p.has(it) }.forEach { user.notifPrefs[it] = if (c.p.str(it) == "0") "0" else "1" }
        }
        return user.notifPrefs.toMap()
    }
}
