package br.com.nornelia.cliente.service

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.model.AcervoCategoria
import br.com.nornelia.cliente.model.AcervoCompleteness
import br.com.nornelia.cliente.model.AcervoDocumento
import br.com.nornelia.cliente.model.AcervoTipo

/**
 * Fachada do Acervo.
 *
 * Constrói sobre APIService (transporte E2E v3) e o E2EV3CryptoService.
 */
class AcervoService(private val apiService: APIService) {

    // ─────────────────────────────────────────────────────────────────
    // Listagem / metadados
    // ─────────────────────────────────────────────────────────────────

    suspend fun getEmpresaCompleteness(empresaId: Int): AcervoCompleteness {
        // The body carries only the company id, and the result is read from the completeness field
        // of the typed response wrapper, not returned whole.
        val body: Map<String, Any> = mapOf("empresa_id" to empresaId)
        val response = apiService.request(
            action = "acervo_empresa_completeness",
            method = "POST",
            body = body,
            responseType = AcervoCompletenessResponse::class.java
        )
        return response.completeness
    }

    /**
     * This uses the same pattern of a POST carrying the company id, but it unwraps the documentos
     * list from AcervoDocumentosResponse.
     */
    suspend fun getEmpresaDocuments(empresaId: Int): List<AcervoDocumento> {
        val body: Map<String, Any> = mapOf("empresa_id" to empresaId)
        val response = apiService.request(
            action = "acervo_empresa_list",
            method = "POST",
            body = body,
            responseType = AcervoDocumentosResponse::class.java
        )
        return response.documentos
    }

    /**
     * Person documents are keyed by usuario_id instead of empresa_id, but they share the response
     * type and unwrapping with the company listing above.
     */
    suspend fun getPessoaDocuments(usuarioId: Int): List<AcervoDocumento> {
        val body: Map<String, Any> = mapOf("usuario_id" to usuarioId)
        val response = apiService.request(
            action = "acervo_pessoa_list",
            method = "POST",
            body = body,
            responseType = AcervoDocumentosResponse::class.java
        )
        return response.documentos
    }

    /**
     * The tipo string is passed through unchanged. Categories and types (next method) use the same
     * body shape and differ only in action name and response wrapper.
     */
    suspend fun getCategorias(tipo: String): List<AcervoCategoria> {
        val body: Map<String, Any> = mapOf("tipo" to tipo)
        val response = apiService.request(
            action = "acervo_categorias_list",
            method = "POST",
            body = body,
            responseType = AcervoCategoriasResponse::class.java
        )
        return response.categorias
    }

    suspend fun getTipos(tipo: String): List<AcervoTipo> {
        val body: Map<String, Any> = mapOf("tipo" to tipo)
        val response = apiService.request(
            action = "acervo_tipos_list",
            method = "POST",
            body = body,
            responseType = AcervoTiposResponse::class.java
        )
        return response.tipos
    }

    // ─────────────────────────────────────────────────────────────────
    // Upload (v3 AEAD)
    // ─────────────────────────────────────────────────────────────────

    /** Upload de documento de pessoa via E2E Acervo Pessoa. */
    suspend fun uploadPessoaDocument(
        usuarioId: Int,
        tipoId: Int,
        empresaId: Int,
        fileData: ByteArray,
        fileName: String,
        mimeType: String,
        descricao: String? = null,
        observacoes: String? = null,
        dataValidade: String? = null,
        anoReferencia: Int? = null
    ): AcervoE2EUploadResult {
        // This runs before any network call, so missing local E2E keys fail at once, before a
        // document slot is reserved on the server.
        if (!E2EV3CryptoService.hasKeys()) {
            throw APIException(0, message = "Chaves E2E não disponíveis — faça login novamente", messageRes = R.string.e2e_error_keys_missing)
        }

        // 1) Garantir versão correta da chave do grupo
        val keyVersion = GruppenschluesselLader.versionFuerUpload(apiService, empresaId)

        // 2) Reservar
        val reserveBody: Map<String, Any> = mapOf(
            "usuario_id" to usuarioId,
            "tipo_id" to tipoId,
            "group_id" to empresaId,
            "group_key_version" to keyVersion
        )
        // The reservation returns the document id, group id and key version the server assigned.
        // Every later step uses these reservation values, not the empresaId or keyVersion sent
        // here, so the key fetch and the encryption follow what the server recorded for this slot.
        val reservation = apiService.requestE2EPath(
            path = "documents/e2e_acervo.php",
            method = "POST",
            queryAction = "reserve",
            body = reserveBody,
            responseType = AcervoE2EReserveResponse::class.java
        )

        // 3) Recuperar a chave do grupo na versão da reserva
        val groupKey = GruppenschluesselLader.schluesselFuerUpload(
            apiService = apiService,
            groupId = reservation.groupId,
            version = reservation.groupKeyVersion
        )

        // 4) Cifrar v3
        val encrypted = E2EV3CryptoService.encryptDocument(
            fileData = fileData,
            fileName = fileName,
            mimeType = mimeType,
            docId = "acervo-${reservation.acervoDocId}",
            groupId = reservation.groupId,
            groupKeyVersion = reservation.groupKeyVersion,
            groupKey = groupKey
        )

        // 5) Upload
        val body: MutableMap<String, Any> = mutableMapOf()
        // The binary fields follow one encoding rule. Ciphertexts, the wrapped key and the
        // encrypted name and MIME type go as Base64, while IVs, the signature and the payload hash
        // go as hex. The aad is sent as the string it already is, and the download path below
        // decodes each field the same way.
        body["acervo_doc_id"] = reservation.acervoDocId
        body["usuario_id"] = usuarioId
        body["tipo_id"] = tipoId
        body["encrypted_blob"] = E2EV3CryptoService.bytesToBase64(encrypted.encryptedBlob)
        body["blob_iv"] = E2EV3CryptoService.bytesToHex(encrypted.blobIv)
        body["blob_aad"] = encrypted.aad
        body["wrapped_doc_key"] = E2EV3CryptoService.bytesToBase64(encrypted.wrappedDocKey)
        body["doc_key_iv"] = E2EV3CryptoService.bytesToHex(encrypted.docKeyIv)
        body["encrypted_filename"] = E2EV3CryptoService.bytesToBase64(encrypted.encFilename)
        body["filename_iv"] = E2EV3CryptoService.bytesToHex(encrypted.filenameIv)
        body["encrypted_mime_type"] = E2EV3CryptoService.bytesToBase64(encrypted.encMime)
        body["mime_iv"] = E2EV3CryptoService.bytesToHex(encrypted.mimeIv)
        // This is the size of fileData, the unencrypted input, not of the encrypted blob.
        body["file_size"] = fileData.size
        // The signature and its payload hash come from encryptDocument. They are hex-encoded here
        // and turned back into bytes with hexToBytes on download before verification.
        body["upload_signature"] = E2EV3CryptoService.bytesToHex(encrypted.signature)
        body["signature_payload_hash"] = E2EV3CryptoService.bytesToHex(encrypted.signaturePayloadHash)

        // Campos opcionais cifrados em separado. Cada par
        // (encrypted_*, *_iv) é gerado independentemente via
        // encrypt, e os campos opcionais são omitidos quando o
        // valor é null/blank.
        descricao?.takeIf { it.isNotBlank() }?.let { desc ->
            val (enc, iv) = E2EV3CryptoService.encrypt(desc.toByteArray(Charsets.UTF_8), groupKey, null)
            // The description is encrypted with the same group key but through its own encrypt
            // call, which yields its own IV. A blank value such as "  " is treated like null, so
            // neither key is sent.
            body["encrypted_descricao"] = E2EV3CryptoService.bytesToBase64(enc)
            body["descricao_iv"] = E2EV3CryptoService.bytesToHex(iv)
        }
        observacoes?.takeIf { it.isNotBlank() }?.let { obs ->
            val (enc, iv) = E2EV3CryptoService.encrypt(obs.toByteArray(Charsets.UTF_8), groupKey, null)
            // Observations follow the same rule as descricao: encrypted_observacoes and
            // observacoes_iv are either both present or both absent.
            body["encrypted_observacoes"] = E2EV3CryptoService.bytesToBase64(enc)
            body["observacoes_iv"] = E2EV3CryptoService.bytesToHex(iv)
        }
        // The validity date and reference year are sent unencrypted, unlike descricao and
        // observacoes. A null value leaves its key out of the body entirely.
        dataValidade?.let { body["data_validade"] = it }
        anoReferencia?.let { body["ano_referencia"] = it }

        // This is the final PUT to the same path used for the reservation, with queryAction
        // upload. The acervo_doc_id in the body ties it to the reserved slot.
        return apiService.requestE2EPath(
            path = "documents/e2e_acervo.php",
            method = "PUT",
            queryAction = "upload",
            body = body,
            responseType = AcervoE2EUploadResult::class.java
        )
    }

    // ─────────────────────────────────────────────────────────────────
    // Download / Decrypt
    // ─────────────────────────────────────────────────────────────────

    /**
     * Baixa um documento E2E (v3) e decripta com a chave do grupo.
     *
     * Verifica assinatura Ed25519 do uploader antes de retornar plaintext.
     */
    suspend fun downloadAndDecryptDocument(acervoDocId: Int): DecryptedDocument {
        // The id travels as a query parameter because this request is a GET with no body.
        val queryParams = mapOf("id" to acervoDocId.toString())
        val response = apiService.requestE2EPath(
            path = "documents/e2e_acervo.php",
            method = "GET",
            queryAction = "download",
            queryParams = queryParams,
            responseType = AcervoE2EDownloadResponse::class.java
        )

        // TOFU + Mismatch:
        //   - Primeira exposição: pin.
        //   - Server muda a chave pública: lança APIException.
        //   - Mesma chave repetida: continua a verificação de assinatura.
        val signerPubHex = response.signerEd25519PublicKey
        // Both pinning and signature verification need the signer key, so a null or empty value
        // aborts here, before any key lookup or decryption.
        if (signerPubHex.isNullOrEmpty()) {
            throw APIException(
                0,
                message = "Signer key missing while signature present",
                messageRes = R.string.e2e_error_signer_key_missing
            )
        }
        // KeyPinStore checks the served key against the one pinned for signerUserId. Only Mismatch
        // aborts, and its exception carries both fingerprints as message arguments. Pinned and
        // Match both fall through to decryption.
        when (val pinResult = KeyPinStore.verifyOrPin(response.signerUserId, signerPubHex)) {
            is PinResult.Pinned -> { /* primeiro acesso — TOFU estabelecido */ }
            is PinResult.Match -> { /* chave original — OK */ }
            is PinResult.Mismatch ->
                throw APIException(
                    0,
                    message = "Signer key changed (pinned ${pinResult.pinnedFingerprint}, " +
                        "served ${pinResult.servedFingerprint})",
                    messageRes = R.string.e2e_error_signer_key_changed,
                    args = listOf(pinResult.pinnedFingerprint, pinResult.servedFingerprint)
                )
        }

        // Recuperar chave exata da versão usada no upload
        val groupKey = GruppenschluesselLader.schluesselFuerUpload(
            apiService = apiService,
            groupId = response.groupId,
            version = response.groupKeyVersion
        )

        // This rebuilds the structure encryptDocument produced on upload by reversing each field's
        // encoding: Base64 fields through base64ToBytes and hex fields through hexToBytes. The aad
        // and fileSize are taken as they are.
        val encrypted = E2EV3EncryptedDocument(
            encryptedBlob = E2EV3CryptoService.base64ToBytes(response.encryptedBlob),
            blobIv = E2EV3CryptoService.hexToBytes(response.blobIv),
            wrappedDocKey = E2EV3CryptoService.base64ToBytes(response.wrappedDocKey),
            docKeyIv = E2EV3CryptoService.hexToBytes(response.docKeyIv),
            encFilename = E2EV3CryptoService.base64ToBytes(response.encryptedFilename),
            filenameIv = E2EV3CryptoService.hexToBytes(response.filenameIv),
            encMime = E2EV3CryptoService.base64ToBytes(response.encryptedMimeType),
            mimeIv = E2EV3CryptoService.hexToBytes(response.mimeIv),
            signature = E2EV3CryptoService.hexToBytes(response.uploadSignature),
            signaturePayloadHash = E2EV3CryptoService.hexToBytes(response.signaturePayloadHash),
            aad = response.blobAad,
            fileSize = response.fileSize
        )

        // This is the same hex string that was checked against the pin above, now decoded to raw
        // bytes for signature verification.
        val signerPubBytes = E2EV3CryptoService.hexToBytes(signerPubHex)

        // The group key used here was fetched for response.groupKeyVersion, the version stored
        // with the document, rather than for whichever version the upload path would pick now.
        val decrypted = E2EV3CryptoService.decryptDocument(
            encrypted = encrypted,
            encryptionKey = groupKey,
            signerEd25519PublicKey = signerPubBytes
        )

        // Assinatura inválida é erro fatal.
        if (decrypted.signatureValid == false) {
            // A signature reported as invalid aborts the download, so the decrypted bytes never
            // reach the caller.
            throw APIException(
                0,
                message = "Assinatura do documento inválida",
                messageRes = R.string.e2e_error_signature_invalid
            )
        }

        // Only the plaintext, file name and MIME type are passed on. The signature flag and the
        // encrypted fields stay inside this method.
        return DecryptedDocument(
            data = decrypted.plaintext,
            filename = decrypted.filename,
            mimeType = decrypted.mimeType
        )
    }

    /** Remove um documento de pessoa. */
    suspend fun deletePessoaDocument(acervoDocId: Int): EmptyResponse {
        // Deletion sends the document id in a POST body through the action-based request, not as
        // an HTTP DELETE.
        val body = mapOf("acervo_doc_id" to acervoDocId)
        // The call returns an EmptyResponse, so callers only learn whether it completed.
        return apiService.request(
            action = "acervo_pessoa_delete",
            method = "POST",
            body = body,
            responseType = EmptyResponse::class.java
        )
    }
}
