/*
 * Host stand-in, not app code: the backend's data actions for the stand-in server (end-to-end
 * documents and records, lists, requests, guias, reports, document types), written from the
 * client's calls. Encrypted fields are stored and returned as sent; the server checks each
 * upload's binding (AAD) and signature but never sees a key.
 */
package br.com.nornelia.stubs.server

import com.google.gson.JsonObject

internal class AcervoCategoria(val id: Int, val codigo: String, val nome: String, val icon: String, val escopo: String)
internal class AcervoTipo(
    val id: Int, val codigo: String, val nome: String, val categoriaId: Int,
    val obrigatorio: Boolean, val alertaDias: Int?,
) {
    val categoria get() = Catalogue.acervoCategorias.first { it.id == categoriaId }
}

/** The static catalogues: document types, record categories and types. */
internal object Catalogue {
    val docTipos: List<Map<String, Any?>> = listOf(
        listOf(1, "NFE", "Nota fiscal eletrônica", "notas", "ambos", "doc.text"),
        listOf(2, "NFSE", "Nota fiscal de serviço", "notas", "ambos", "doc.text"),
        listOf(3, "DAS", "Documento de Arrecadação do Simples Nacional", "guias", "contador_cliente", "building.columns"),
        listOf(4, "DARF", "DARF", "guias", "contador_cliente", "building.columns"),
        listOf(5, "BOLETO", "Boleto", "guias", "ambos", "barcode.viewfinder"),
        listOf(6, "EXTRATO", "Extrato bancário", "extratos", "cliente_contador", "creditcard"),
        listOf(7, "FOLHA", "Folha de pagamento", "folha", "contador_cliente", "person.badge.plus"),
        listOf(8, "comprovante_pagamento", "Comprovante de pagamento", "outros", "cliente_contador", "checkmark.circle"),
        listOf(9, "outros", "Outros", "outros", "ambos", "doc"),
    ).map { (id, codigo, nome, categoria, direcao, icon) ->
        mapOf("id" to id, "codigo" to codigo, "nome" to nome, "nome_pt" to nome, "categoria" to categoria, "direcao" to direcao, "icon" to icon)
    }

    val acervoCategorias = listOf(
        AcervoCategoria(1, "constituicao", "Constituição", "building.columns", "empresa"),
        AcervoCategoria(2, "certidoes", "Licenças e certidões", "checkmark.circle", "empresa"),
        AcervoCategoria(3, "pessoais", "Documentos pessoais", "person.badge.shield.checkmark", "pessoa"),
    )

    val acervoTipos = listOf(
        AcervoTipo(1, "CONTRATO_SOCIAL", "Contrato social", 1, true, null),
        AcervoTipo(2, "CARTAO_CNPJ", "Cartão CNPJ", 1, true, null),
        AcervoTipo(3, "ALVARA", "Alvará de funcionamento", 2, true, 30),
        AcervoTipo(4, "CND_FEDERAL", "Certidão negativa federal", 2, false, 15),
        AcervoTipo(5, "RG", "RG", 3, false, null),
        AcervoTipo(6, "COMPROVANTE_RESIDENCIA", "Comprovante de residência", 3, false, 30),
    )

    fun docTipo(id: Int?) = docTipos.firstOrNull { it["id"] == id }
}

private operator fun <T> List<T>.component6() = this[5]

internal class Documents(private val s: Store) {

    /** The upload's crypto fields, returned on download as stored. */
    private val cryptoFields = listOf(
        "encrypted_blob", "blob_iv", "blob_aad", "wrapped_doc_key", "doc_key_iv", "encrypted_filename",
        "filename_iv", "encrypted_mime_type", "mime_iv", "file_size", "upload_signature", "signature_payload_hash",
    )
    private val ttl = 15 * 60_000L

    private fun reservation(user: User, c: Call): Pair<Empresa, Int> {
        val empresa = s.member(user, c.p.int("group_id"))
        val version = c.p.int("group_key_version") ?: empresa.version
        if (!s.hasSlot(user, empresa.id, version)) {
            throw ApiError(409, "key_exchange_pending", "A troca de chaves com seu escritório ainda não foi concluída.")
        }
        return empresa to version
    }

    /** Checks the upload against its reservation: its fields, its AAD, and the uploader's signature. */
    private fun checkUpload(b: JsonObject, aad: String, uploaderId: Int) {
        cryptoFields.forEach { b.need(it) }
        if (b.str("blob_aad") != aad) throw bad("O documento não corresponde à reserva.", "aad_mismatch")
        if (!Crypto.verifyUpload(b, s.signerKeys.getValue(uploaderId))) {
            throw bad("Assinatura do documento inválida.", "invalid_signature")
        }
    }

    private fun download(b: JsonObject, uploaderId: Int, ids: Map<String, Any>): Map<String, Any?> =
        ids + cryptoFields.associateWith { if (it == "file_size") b.int(it) else b.str(it) } +
            mapOf("signer_user_id" to uploaderId, "signer_ed25519_public_key" to s.signerKeys[uploaderId])

    // ── documents/e2e_documents.php ──────────────────────────────────────────

    fun e2eDocument(sub: String?, user: User, c: Call): Any = when (sub) {
        "reserve" -> {
            val (empresa, version) = reservation(user, c)
            val doc = Doc(s.next("doc"), empresa.id, user.id, version, s.now() + ttl)
            s.docs[doc.id] = doc
            mapOf(
                "doc_id" to doc.id, "group_id" to empresa.id, "group_key_version" to version,
                "reservation_expires_at" to s.timestamp(ttl),
            )
        }
        "upload" -> {
            val doc = s.docs[c.p.int("doc_id")]?.takeIf { it.uploaderId == user.id && it.body == null }
                ?: throw notFound("Reserva não encontrada.")
            if (doc.reservedUntil < s.now()) throw ApiError(410, "reservation_expired", "A reserva expirou. Envie novamente.")
            if (c.p.int("empresa_id") != doc.empresaId) throw bad("Empresa diferente da reserva.")
            checkUpload(c.body, Crypto.aad("${doc.id}", doc.empresaId, doc.version), user.id)
            c.p.need("competencia")
            doc.body = c.body.deepCopy()
            doc.criadoEm = s.timestamp()
            closeRequests(doc)
            mapOf("doc_id" to doc.id, "status" to doc.status)
        }
        "download" -> {
            val doc = visibleDoc(user, c.p.int("id"))
            download(doc.body!!, doc.uploaderId, mapOf("doc_id" to doc.id, "group_id" to doc.empresaId, "group_key_version" to doc.version))
        }
        else -> throw notFound("Ação desconhecida.")
    }

    private fun visibleDoc(user: User, id: Int?): Doc =
        s.docs[id]?.takeIf { it.body != null && user.id in s.empresas.getValue(it.empresaId).members }
            ?: throw notFound("Documento não encontrado.")

    /** An upload answers the company's open requests for the same type and month. */
    private fun closeRequests(doc: Doc) {
        val b = doc.body!!
        s.requests.values.filter {
            it["empresa_id"] == doc.empresaId && it["situacao"] == "aberto" && it["doc_tipo_id"] == b.int("doc_tipo_id") &&
                "%04d-%02d".format(it["competencia_ano"], it["competencia_mes"]) == b.str("competencia")?.take(7)
        }.forEach {
            it["situacao"] = "recebido"
            it["status"] = "recebido"
            it["recebido_em"] = s.timestamp()
        }
    }

    private fun docJson(d: Doc): Map<String, Any?> {
        val b = d.body!!
        val tipo = Catalogue.docTipo(b.int("doc_tipo_id"))
        return mapOf(
            "id" to d.id, "empresa_id" to d.empresaId, "empresa_nome" to s.empresas[d.empresaId]?.nome,
            "competencia" to b.str("competencia"), "doc_tipo_id" to b.int("doc_tipo_id"),
            "doc_tipo_codigo" to tipo?.get("codigo"), "doc_tipo_nome" to tipo?.get("nome"),
            "doc_tipo_icon" to tipo?.get("icon"), "doc_tipo_categoria" to tipo?.get("categoria"),
            "status" to d.status, "direcao" to d.direcao, "uploaded_by" to d.uploaderId, "criado_em" to d.criadoEm,
            "vencimento" to b.str("vencimento"), "original_doc_id" to b.int("original_doc_id"),
            "encrypted_valor" to b.str("encrypted_valor"), "valor_iv" to b.str("valor_iv"),
            "encrypted_descricao" to b.str("encrypted_descricao"), "descricao_iv" to b.str("descricao_iv"),
            "e2e_encrypted" to 1, "encrypted_filename_b64" to b.str("encrypted_filename"),
            "filename_iv_hex" to b.str("filename_iv"), "file_size" to b.int("file_size"),
        )
    }

    private fun docsInScope(user: User, c: Call): List<Doc> {
        val scope = s.scope(user, c)
        return s.docs.values.filter { it.body != null && it.empresaId in scope }.sortedByDescending { it.id }
    }

    fun docList(user: User, c: Call): Any {
        val p = c.p
        val docs = docsInScope(user, c).filter { d ->
            (p.str("competencia")?.let { d.body!!.str("competencia")?.startsWith(it) == true } ?: true) &&
                (p.str("direcao")?.let { d.direcao == it } ?: true) &&
                (p.int("doc_tipo_id")?.let { d.body!!.int("doc_tipo_id") == it } ?: true) &&
                (p.str("status")?.let { d.status == it } ?: true)
        }
        val page = (p.int("page") ?: 1).coerceAtLeast(1)
        val limit = (p.int("limit") ?: 20).coerceIn(1, 200)
        return mapOf(
            "documentos" to docs.drop((page - 1) * limit).take(limit).map(::docJson), "total" to docs.size,
            "page" to page, "limit" to limit, "total_pages" to maxOf(1, (docs.size + limit - 1) / limit),
        )
    }

    fun docConfirm(user: User, c: Call): Any {
        val doc = visibleDoc(user, c.p.int("id"))
        if (c.p.str("status") != "recebido" || doc.direcao != "contador_cliente") {
            throw bad("Só documentos do escritório podem ser confirmados.")
        }
        doc.status = "recebido"
        return mapOf("message" to "Recebimento confirmado.")
    }

    fun markRead(user: User, c: Call): Any {
        val doc = visibleDoc(user, c.p.int("doc_id"))
        if (doc.direcao == "contador_cliente" && doc.status == "novo") doc.status = "downloaded"
        return mapOf("message" to "Lido.")
    }

    fun docTipos(user: User, c: Call): Any = mapOf("tipos" to Catalogue.docTipos)

    // ── Requests (Pendências) ────────────────────────────────────────────────

    fun anfMonatList(user: User, c: Call): Any {
        val scope = s.scope(user, c)
        val situacao = c.p.str("situacao")
        val competencia = c.p.str("competencia")
        return s.requests.values.filter {
            it["empresa_id"] in scope && (situacao == null || it["situacao"] == situacao) &&
                (competencia == null || "%04d-%02d".format(it["competencia_ano"], it["competencia_mes"]) == competencia)
        }.map { it + ("dias_restantes" to s.daysUntil(it["data_limite"] as String)) }
    }

    fun anfOffenCount(user: User, c: Call): Any {
        val scope = s.scope(user, c)
        return mapOf("open_pendencias" to s.requests.values.count { it["empresa_id"] in scope && it["situacao"] == "aberto" })
    }

    // ── Guias ────────────────────────────────────────────────────────────────

    fun guiasList(user: User, c: Call): Any {
        val scope = s.scope(user, c)
        val competencia = c.p.need("competencia")
        val guias = s.guias.values.filter { it["empresa_id"] in scope && it["competencia"] == competencia }
            .sortedBy { it["data_vencimento"] as String }
        return mapOf(
            "guias" to guias,
            "resumo" to mapOf("count_aberto" to guias.count { it["status"] != "pago" }, "periodo" to competencia),
        )
    }

    fun guiaPago(user: User, c: Call): Any {
        val guia = s.guias[c.p.int("guia_id")]?.takeIf { user.id in s.empresas.getValue(it["empresa_id"] as Int).members }
            ?: throw notFound("Guia não encontrada.")
        c.p.int("comprovante_doc_id")?.let { docId ->
            if (visibleDoc(user, docId).empresaId != guia["empresa_id"]) throw bad("Comprovante de outra empresa.")
            guia["comprovante_doc_id"] = docId
            guia["comprovante_status"] = "uploaded"
        }
        guia["status"] = "pago"
        guia["pago_em"] = s.timestamp()
        return mapOf("message" to "Pagamento registrado.")
    }

    // ── Reports ──────────────────────────────────────────────────────────────

    /** The year's guias by tax type and month, values still encrypted: the client sums them. */
    fun meusImpostos(user: User, c: Call): Any {
        val scope = s.scope(user, c)
        val ano = c.p.need("ano")
        val guias = s.guias.values.filter { it["empresa_id"] in scope && (it["competencia"] as String).startsWith("$ano-") }
        return mapOf(
            "tipos" to guias.groupBy { it["tipo"] }.map { (tipo, itens) ->
                mapOf(
                    "tipo" to itens.first()["tipo_nome"], "codigo" to tipo,
                    "itens" to itens.map {
                        mapOf(
                            "mes" to (it["competencia"] as String).substring(5, 7).toInt(), "group_id" to it["empresa_id"],
                            "encrypted_valor" to it["encrypted_valor"], "valor_iv" to it["valor_iv"],
                            "encrypted_ai_valor" to it["encrypted_ai_valor"], "ai_valor_iv" to it["ai_valor_iv"],
                            "ai_confianca" to it["ai_confianca"],
                        )
                    },
                )
            },
        )
    }

    fun meusDocumentos(user: User, c: Call): Any {
        val tipo = c.p.str("doc_tipo")
        val inicio = c.p.str("periodo_inicio")?.take(7)
        val fim = c.p.str("periodo_fim")?.take(7)
        val docs = docsInScope(user, c).filter { d ->
            val competencia = d.body!!.str("competencia")?.take(7) ?: ""
            val t = Catalogue.docTipo(d.body!!.int("doc_tipo_id"))
            (tipo == null || tipo == t?.get("id").toString() || tipo.equals(t?.get("codigo") as String?, true)) &&
                (inicio == null || competencia >= inicio) && (fim == null || competencia <= fim)
        }
        return mapOf("documentos" to docs.map(::docJson), "total_valor" to null, "total_count" to docs.size)
    }

    // ── Acervo ───────────────────────────────────────────────────────────────

    private fun companyRecords(empresaId: Int) =
        s.acervo.values.filter { it.empresaId == empresaId && it.usuarioId == null && it.body != null }

    /** The newest record per type, to tell current versions and validity. */
    private fun newest(records: List<AcervoDoc>) = records.groupBy { it.tipoId }.mapValues { (_, v) -> v.maxBy { it.id } }

    fun acervoCompleteness(user: User, c: Call): Any {
        val empresa = s.member(user, c.p.int("empresa_id"))
        val newest = newest(companyRecords(empresa.id))
        val required = Catalogue.acervoTipos.filter { it.obrigatorio && it.categoria.escopo == "empresa" }
        val missing = required.filter { it.id !in newest }
        val validity = newest.values.mapNotNull { d ->
            val tipo = Catalogue.acervoTipos.first { it.id == d.tipoId }
            val validade = d.body!!.str("data_validade") ?: return@mapNotNull null
            val dias = s.daysUntil(validade) ?: return@mapNotNull null
            Triple(tipo, dias, mapOf("acervo_doc_id" to d.id, "tipo_nome" to tipo.nome, "data_validade" to validade, "dias_restantes" to dias))
        }
        val present = required.size - missing.size
        return mapOf(
            "completeness" to mapOf(
                "total_required" to required.size, "total_present" to present,
                "percentage" to if (required.isEmpty()) 100 else present * 100 / required.size,
                "missing" to missing.map {
                    mapOf("tipo_id" to it.id, "tipo_nome" to it.nome, "categoria_nome" to it.categoria.nome, "obrigatorio" to true)
                },
                "expiring_soon" to validity.filter { (t, dias) -> dias >= 0 && dias <= (t.alertaDias ?: 0) }.map { it.third },
                "expired" to validity.filter { it.second < 0 }.map { it.third },
            ),
        )
    }

    private fun acervoJson(d: AcervoDoc, all: List<AcervoDoc>): Map<String, Any?> {
        val b = d.body!!
        val tipo = Catalogue.acervoTipos.first { it.id == d.tipoId }
        val versions = all.filter { it.tipoId == d.tipoId }
        return mapOf(
            "id" to d.id, "tipo_id" to tipo.id, "tipo_codigo" to tipo.codigo, "tipo_nome" to tipo.nome,
            "categoria_codigo" to tipo.categoria.codigo, "categoria_nome" to tipo.categoria.nome,
            "categoria_icon" to tipo.categoria.icon, "group_id" to d.empresaId,
            "encrypted_descricao" to b.str("encrypted_descricao"), "descricao_iv" to b.str("descricao_iv"),
            "encrypted_observacoes" to b.str("encrypted_observacoes"), "observacoes_iv" to b.str("observacoes_iv"),
            "ano_referencia" to b.int("ano_referencia"), "file_name" to "documento-cifrado-${d.id}",
            "file_size" to b.int("file_size"), "mime_type" to "application/octet-stream",
            "data_validade" to b.str("data_validade"), "dias_ate_vencimento" to s.daysUntil(b.str("data_validade")),
            "tem_validade" to (tipo.alertaDias != null), "versao" to versions.count { it.id <= d.id },
            "versao_atual" to (versions.maxOf { it.id } == d.id), "uploaded_by_nome" to s.userNames[d.uploaderId],
            "created_at" to d.createdAt,
        )
    }

    fun acervoEmpresaList(user: User, c: Call): Any {
        val records = companyRecords(s.member(user, c.p.int("empresa_id")).id)
        return mapOf("documentos" to records.sortedByDescending { it.id }.map { acervoJson(it, records) })
    }

    private fun personalRecords(user: User) = s.acervo.values.filter { it.usuarioId == user.id && it.body != null }

    fun acervoPessoaList(user: User, c: Call): Any {
        if (c.p.int("usuario_id") != user.id) throw denied("Você só pode ver os seus documentos.")
        val records = personalRecords(user)
        return mapOf("documentos" to records.sortedByDescending { it.id }.map { acervoJson(it, records) })
    }

    fun acervoPessoaDelete(user: User, c: Call): Any {
        val doc = personalRecords(user).firstOrNull { it.id == c.p.int("acervo_doc_id") } ?: throw notFound("Documento não encontrado.")
        s.acervo.remove(doc.id)
        return mapOf("message" to "Documento excluído.")
    }

    // ── documents/e2e_acervo.php ─────────────────────────────────────────────

    fun e2eAcervo(sub: String?, user: User, c: Call): Any = when (sub) {
        "reserve" -> {
            if (c.p.int("usuario_id") != user.id) throw denied("Você só pode enviar os seus documentos.")
            val tipo = Catalogue.acervoTipos.firstOrNull { it.id == c.p.int("tipo_id") } ?: throw bad("Tipo de acervo inválido.")
            val (empresa, version) = reservation(user, c)
            val doc = AcervoDoc(s.next("acervo"), empresa.id, user.id, tipo.id, user.id, version, s.now() + ttl)
            s.acervo[doc.id] = doc
            mapOf("acervo_doc_id" to doc.id, "group_id" to empresa.id, "group_key_version" to version)
        }
        "upload" -> {
            val doc = s.acervo[c.p.int("acervo_doc_id")]?.takeIf { it.uploaderId == user.id && it.body == null }
                ?: throw notFound("Reserva não encontrada.")
            if (doc.reservedUntil < s.now()) throw ApiError(410, "reservation_expired", "A reserva expirou. Envie novamente.")
            checkUpload(c.body, Crypto.aad("acervo-${doc.id}", doc.empresaId, doc.version), user.id)
            doc.body = c.body.deepCopy()
            doc.createdAt = s.timestamp()
            mapOf("acervo_doc_id" to doc.id, "status" to "enviado")
        }
        "download" -> {
            val doc = s.acervo[c.p.int("id")]?.takeIf {
                it.body != null && (it.usuarioId == user.id || (it.usuarioId == null && user.id in s.empresas.getValue(it.empresaId).members))
            } ?: throw notFound("Documento não encontrado.")
            download(doc.body!!, doc.uploaderId, mapOf("acervo_doc_id" to doc.id, "group_id" to doc.empresaId, "group_key_version" to doc.version))
        }
        else -> throw notFound("Ação desconhecida.")
    }
}
