/*
 * Host stand-in, not app code: the accounting office's side of the backend that can't be had, and
 * the stand-in's own crypto. The client never calls the office; its data needs it: companies with
 * group keys, invites, and documents, guias, requests and records encrypted with a company's group
 * key and signed with the office's Ed25519 key. One entry, `POST /office` with
 * {"action": ..., ...} (or StandInServer.office(json) in-process), creates them.
 *
 * Crypto is written here from the constructions in the KDoc of the app's E2EV3CryptoService, on
 * javax.crypto (AES-GCM, HMAC, HKDF by hand) and Bouncy Castle (X25519, Ed25519), so that a wrong
 * construction on either side shows.
 */
package br.com.nornelia.stubs.server

import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.HexFormat
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

internal class Office(private val s: Store) {
    /** The office is a user of its own, with a stable Ed25519 key pair that signs its documents. */
    val id = s.next("user")
    private val signingKey = Ed25519PrivateKeyParameters(Crypto.random)

    init {
        s.signerKeys[id] = Crypto.hex(signingKey.generatePublicKey().encoded)
        s.userNames[id] = OFFICE_NAME
    }

    fun handle(p: JsonObject): Map<String, Any?> = when (p.need("action")) {
        "company" -> company(p)
        "invite" -> invite(p)
        "document" -> document(p)
        "guia" -> guia(p)
        "request" -> request(p)
        "acervo" -> acervo(p)
        else -> throw notFound("Ação do escritório desconhecida.")
    }

    private fun company(p: JsonObject): Map<String, Any?> {
        val data = mutableMapOf<String, Any?>("razao_social" to p.need("razao_social"))
        listOf("nome_fantasia", "cnpj", "regime_tributario", "endereco", "cidade", "estado", "cep")
            .forEach { data[it] = p.str(it) }
        data["dados_confirmados"] = 0
        val empresa = Empresa(s.next("empresa"), data)
        empresa.keys[1] = Crypto.bytes(32)
        s.empresas[empresa.id] = empresa
        return mapOf("empresa_id" to empresa.id)
    }

    /**
     * An invite for an email; an email already registered joins the company at once, its key
     * wrapped to them unless `key_pending` is true (the office's part of the key exchange not done).
     */
    private fun invite(p: JsonObject): Map<String, Any?> {
        val empresa = empresa(p)
        val invite = Invite(Crypto.hex(Crypto.bytes(16)), p.need("email").trim(), p.str("nome"), empresa.id)
        s.invites[invite.token] = invite
        s.userByEmail(invite.email)?.let { user ->
            if (p.str("key_pending") == "true") empresa.members += user.id else s.addMember(empresa, user)
            invite.usedBy = user.id
        }
        return mapOf("token" to invite.token, "link" to "https://portal.example/convite/${invite.token}")
    }

    private fun document(p: JsonObject): Map<String, Any?> {
        val empresa = empresa(p)
        val doc = Doc(s.next("doc"), empresa.id, id, empresa.version, 0)
        val key = empresa.keys.getValue(doc.version)
        val body = seal(doc.id.toString(), empresa, key, p)
        body.addProperty("empresa_id", empresa.id)
        body.addProperty("competencia", p.need("competencia"))
        p.int("doc_tipo_id")?.let { body.addProperty("doc_tipo_id", it) }
        p.str("vencimento")?.let { body.addProperty("vencimento", it) }
        field(body, key, "valor", amount(p, "valor"))
        field(body, key, "descricao", p.str("descricao"))
        doc.body = body
        doc.direcao = "contador_cliente"
        doc.status = "novo"
        doc.criadoEm = s.timestamp()
        s.docs[doc.id] = doc
        return mapOf("doc_id" to doc.id)
    }

    private fun guia(p: JsonObject): Map<String, Any?> {
        val empresa = empresa(p)
        val key = empresa.keys.getValue(empresa.version)
        val encrypted = JsonObject()
        // The amount, or only the one a reader recognised (ai_valor, with its ai_confianca).
        val valor = amount(p, "valor")
        if (valor == null && p.str("ai_valor") == null) throw bad("Campo obrigatório ausente: valor.")
        field(encrypted, key, "valor", valor)
        field(encrypted, key, "ai_valor", amount(p, "ai_valor"))
        field(encrypted, key, "descricao", p.need("descricao"))
        field(encrypted, key, "codigo_barras", p.need("codigo_barras"))
        val guia = mutableMapOf<String, Any?>(
            "id" to s.next("guia"), "empresa_id" to empresa.id, "competencia" to p.need("competencia"),
            "tipo" to p.need("tipo"), "tipo_nome" to (p.str("tipo_nome") ?: p.need("tipo")),
            "data_vencimento" to p.need("data_vencimento"), "status" to "aberto", "doc_id" to null,
            "ai_confianca" to p.get("ai_confianca")?.asDouble,
            "doc_status" to null, "comprovante_doc_id" to null, "comprovante_status" to null, "pago_em" to null,
        )
        encrypted.entrySet().forEach { (k, v) -> guia[k] = v.asString }
        s.guias[guia["id"] as Int] = guia
        return mapOf("guia_id" to guia["id"])
    }

    private fun request(p: JsonObject): Map<String, Any?> {
        val empresa = empresa(p)
        val (ano, mes) = p.need("competencia").split("-").map { it.toIntOrNull() ?: throw bad("Competência inválida.") }
        val situacao = p.str("situacao") ?: "aberto"
        if (situacao !in setOf("aberto", "recebido", "dispensado")) throw bad("Situação inválida.")
        val request = mutableMapOf<String, Any?>(
            "id" to s.next("request"), "empresa_id" to empresa.id,
            "direcao" to (p.str("direcao") ?: "cliente_contador"),
            "competencia_ano" to ano, "competencia_mes" to mes, "data_limite" to p.need("data_limite"),
            "status" to situacao, "situacao" to situacao, "nome" to p.need("nome"), "descricao" to p.str("descricao"),
            "instrucoes" to p.str("instrucoes"), "doc_tipo_id" to p.int("doc_tipo_id"), "recebido_em" to p.str("recebido_em"),
        )
        s.requests[request["id"] as Int] = request
        return mapOf("id" to request["id"])
    }

    private fun acervo(p: JsonObject): Map<String, Any?> {
        val empresa = empresa(p)
        val tipo = Catalogue.acervoTipos.firstOrNull { it.id == p.int("tipo_id") } ?: throw bad("Tipo de acervo inválido.")
        val doc = AcervoDoc(s.next("acervo"), empresa.id, null, tipo.id, id, empresa.version, 0)
        val body = seal("acervo-${doc.id}", empresa, empresa.keys.getValue(doc.version), p)
        p.str("data_validade")?.let { body.addProperty("data_validade", it) }
        doc.body = body
        doc.createdAt = s.timestamp()
        s.acervo[doc.id] = doc
        return mapOf("acervo_doc_id" to doc.id)
    }

    private fun empresa(p: JsonObject) = s.empresas[p.needInt("empresa_id")] ?: throw notFound("Empresa não encontrada.")

    private fun seal(docId: String, empresa: Empresa, key: ByteArray, p: JsonObject): JsonObject {
        val content = runCatching { Crypto.unb64(p.need("content_b64")) }.getOrElse { throw bad("content_b64 inválido.") }
        return Crypto.sealDocument(
            docId, empresa.id, empresa.version, key, content, p.need("file_name"), p.need("mime_type"), signingKey,
        )
    }

    /** The amount as the client writes it (Double text, e.g. "1234.5"). */
    private fun amount(p: JsonObject, key: String): String? =
        p.str(key)?.let { (it.toDoubleOrNull() ?: throw bad("Valor inválido: $key.")).toString() }

    /** Adds encrypted_<name> (base64) and <name>_iv (hex) for [text], when there is one. */
    private fun field(into: JsonObject, key: ByteArray, name: String, text: String?) {
        if (text == null) return
        val (ciphertext, iv) = Crypto.seal(key, text.toByteArray(), null)
        into.addProperty("encrypted_$name", Crypto.b64(ciphertext))
        into.addProperty("${name}_iv", Crypto.hex(iv))
    }
}

/** The stand-in's own implementation of the end-to-end constructions. */
internal object Crypto {
    val random = SecureRandom()

    fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)
    fun hex(bytes: ByteArray): String = HexFormat.of().formatHex(bytes)
    fun unhex(text: String): ByteArray = HexFormat.of().parseHex(text)
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun unb64(text: String): ByteArray = Base64.getMimeDecoder().decode(text)
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /** HKDF-SHA256 (RFC 5869) with one block, 32 bytes, of output; [salt] is not empty here. */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray =
        hmac(hmac(salt, ikm), info.toByteArray() + 1.toByte())

    /** AES-256-GCM with a random 12-byte IV: (ciphertext || tag, iv). */
    fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray?): Pair<ByteArray, ByteArray> {
        val iv = bytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        aad?.let(cipher::updateAAD)
        return cipher.doFinal(plain) to iv
    }

    /** Wraps [groupKey] to [recipientPub]: (ephemeral public key hex, wrapped key base64, iv hex). */
    fun wrap(groupKey: ByteArray, recipientPub: ByteArray): Triple<String, String, String> {
        val ephemeral = X25519PrivateKeyParameters(random)
        val ephemeralPub = ephemeral.generatePublicKey().encoded
        val shared = ByteArray(32).also { ephemeral.generateSecret(X25519PublicKeyParameters(recipientPub), it, 0) }
        val kek = hkdf(shared, ephemeralPub + recipientPub, "nornelia-group-key-wrap")
        val (wrapped, iv) = seal(kek, groupKey, null)
        return Triple(hex(ephemeralPub), b64(wrapped), hex(iv))
    }

    /** SHA-256 over the parts, each preceded by its length as 4 bytes big-endian. */
    private fun payloadHash(parts: List<ByteArray>): ByteArray {
        val buffer = ByteBuffer.allocate(parts.sumOf { it.size + 4 })
        parts.forEach { buffer.putInt(it.size).put(it) }
        return sha256(buffer.array())
    }

    private fun hashParts(b: JsonObject): List<ByteArray> = listOf(
        b.need("blob_aad").toByteArray(), unhex(b.need("blob_iv")), unb64(b.need("encrypted_blob")),
        unb64(b.need("wrapped_doc_key")), unhex(b.need("doc_key_iv")), unb64(b.need("encrypted_filename")),
        unhex(b.need("filename_iv")), unb64(b.need("encrypted_mime_type")), unhex(b.need("mime_iv")),
    )

    /** What binds a document's ciphertext to its id, company and key version. */
    fun aad(docId: String, groupId: Int, version: Int) = "nornelia-v3|$docId|$groupId|$version"

    /** Document v3, signed by [signer]: the fields under the names the client uploads them with. */
    fun sealDocument(
        docId: String, groupId: Int, version: Int, groupKey: ByteArray,
        data: ByteArray, fileName: String, mimeType: String, signer: Ed25519PrivateKeyParameters,
    ): JsonObject {
        val aad = aad(docId, groupId, version)
        val docKey = bytes(32)
        val (blob, blobIv) = seal(docKey, data, aad.toByteArray())
        val (wrappedDocKey, docKeyIv) = seal(groupKey, docKey, aad.toByteArray())
        val (name, nameIv) = seal(groupKey, fileName.toByteArray(), null)
        val (mime, mimeIv) = seal(groupKey, mimeType.toByteArray(), null)
        val b = JsonObject()
        b.addProperty("blob_aad", aad)
        b.addProperty("encrypted_blob", b64(blob))
        b.addProperty("blob_iv", hex(blobIv))
        b.addProperty("wrapped_doc_key", b64(wrappedDocKey))
        b.addProperty("doc_key_iv", hex(docKeyIv))
        b.addProperty("encrypted_filename", b64(name))
        b.addProperty("filename_iv", hex(nameIv))
        b.addProperty("encrypted_mime_type", b64(mime))
        b.addProperty("mime_iv", hex(mimeIv))
        b.addProperty("file_size", data.size)
        val hash = payloadHash(hashParts(b))
        val signature = Ed25519Signer().apply { init(true, signer); update(hash, 0, hash.size) }.generateSignature()
        b.addProperty("signature_payload_hash", hex(hash))
        b.addProperty("upload_signature", hex(signature))
        return b
    }

    /** True when the upload's payload hash matches its fields and its signature verifies with [signerHex]. */
    fun verifyUpload(b: JsonObject, signerHex: String): Boolean = runCatching {
        val hash = payloadHash(hashParts(b))
        val signature = unhex(b.need("upload_signature"))
        MessageDigest.isEqual(hash, unhex(b.need("signature_payload_hash"))) &&
            Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(unhex(signerHex))); update(hash, 0, hash.size) }
                .verifySignature(signature)
    }.getOrDefault(false)
}
