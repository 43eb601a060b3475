/*
 * Wraps APIService calls for listing documents, confirming receipt, and uploading or downloading
 * end-to-end encrypted documents. The upload goes in a fixed order: check that local keys exist,
 * get the company's key version, reserve a docId on the server, load the group key for the
 * reserved group and version, encrypt with those values, then PUT the encoded fields. The download
 * reverses this: fetch the stored fields, load the matching group key, decode them, and check the
 * signer key against KeyPinStore. Only after that does it decrypt and verify the signature.
 */
package br.com.nornelia.cliente.service

import android.util.Log

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.config.AppConstants

/**
 * Keeps only apiService as state; the checks it makes itself throw APIException with code 0 plus a
 * string resource for the UI.
 */
class DocumentService(private val apiService: APIService) {

    suspend fun listDocuments(
        competencia: String? = null,
        direcao: String? = null,
        docTipoId: Int? = null,
        status: String? = null,
        page: Int = 1,
        limit: Int = AppConstants.PAGE_SIZE
    ): DocumentosResponse {
        // Page and limit are always sent; each filter is added only when non-null. For example,
        // listDocuments(status = "x") sends page=1, limit=PAGE_SIZE and status=x, while an empty
        // string would still be sent.
        val params = mutableMapOf<String, String>()
        params["page"] = page.toString()
        params["limit"] = limit.toString()
        competencia?.let { params["competencia"] = it }
        direcao?.let { params["direcao"] = it }
        // The map holds only strings, so the numeric type id is sent in its decimal text form.
        docTipoId?.let { params["doc_tipo_id"] = it.toString() }
        status?.let { params["status"] = it }

        return apiService.request(
            action = "doc_list",
            method = "GET",
            queryParams = params,
            responseType = DocumentosResponse::class.java
        )
    }

    suspend fun confirmDocument(docId: Int): EmptyResponse {
        // Always posts the fixed status "recebido" for the given id, so this call can only mark a
        // document as received.
        return apiService.request(
            action = "doc_confirm",
            method = "POST",
            body = mapOf("id" to docId, "status" to "recebido"),
            responseType = EmptyResponse::class.java
        )
    }

    // =========================================================================
    // E2E v3 Upload
    // =========================================================================

    /**
     * An upload from the Upload tab over [uploadE2EDocument]. The classification's confidence and
     * the uploader's kind travel no further; without a company nothing is sent.
     */
    suspend fun uploadDocument(
        fileData: ByteArray,
        filename: String,
        mimeType: String,
        competencia: String,
        classification: Double?,
        docTipoId: Int,
        tipoId: String,
        empresaId: Int?,
        description: String?,
        valor: Double?,
        dueDate: String?
    ): E2EUploadResult {
        // A missing company stops the upload here, before any key check, request or encryption
        // happens.
        val empresa = empresaId
            ?: throw APIException(0, "Nenhuma empresa selecionada", null, R.string.upload_error_no_company)
        // The description is passed on as observacao and dueDate as vencimento; originalDocId
        // keeps its null default, so uploads from here never reference an earlier document.
        return uploadE2EDocument(
            fileData, filename, mimeType, competencia, docTipoId, empresa,
            valor = valor, vencimento = dueDate, observacao = description
        )
    }

    suspend fun uploadE2EDocument(
        fileData: ByteArray,
        fileName: String,
        mimeType: String,
        competencia: String,
        docTipoId: Int,
        empresaId: Int,
        valor: Double? = null,
        vencimento: String? = null,
        observacao: String? = null,
        originalDocId: Int? = null
    ): E2EUploadResult {
        // Logs only whether keys exist and the company id, never key or file contents.
        Log.d("DocService", "uploadE2E hasKeys=${E2EV3CryptoService.hasKeys()} empresaId=$empresaId")

        // Fail-closed: Kein Fallback
        if (!E2EV3CryptoService.hasKeys()) {
            // Thrown before the reservation, so a missing key leaves no reserved docId on the
            // server.
            throw APIException(0, "Chaves E2E não disponíveis — faça login novamente", null, R.string.e2e_error_keys_missing)
        }

        // 0. Schlüsselversion der Empresa abrufen
        val groupKeyVersion = GruppenschluesselLader.versionFuerUpload(apiService, empresaId)

        // 1. Reserve docId + group key version
        Log.d("DocService", "uploadE2E reserving groupId=$empresaId v=$groupKeyVersion")
        // The reservation must come first because the server-assigned docId is an input to
        // encryptDocument. From here on, the groupId and version returned by the server are used
        // rather than the local values.
        val reserve: E2EReserveResponse = apiService.requestE2EPath(
            path = "documents/e2e_documents.php",
            method = "POST",
            queryAction = "reserve",
            body = mapOf(
                "group_id" to empresaId,
                "group_key_version" to groupKeyVersion
            ),
            responseType = E2EReserveResponse::class.java
        )
        Log.d("DocService", "uploadE2E reserved docId=${reserve.docId}")

        // The key is loaded for the version the reservation echoed, so the ciphertext matches what
        // the server recorded for this docId.
        val groupKey = GruppenschluesselLader.schluesselFuerUpload(
            apiService, reserve.groupId, reserve.groupKeyVersion
        )

        // 2. Encrypt (mit docId, groupId, groupKey)
        val encrypted = E2EV3CryptoService.encryptDocument(
            fileData = fileData,
            fileName = fileName,
            mimeType = mimeType,
            docId = reserve.docId.toString(),
            groupId = reserve.groupId,
            groupKeyVersion = reserve.groupKeyVersion,
            groupKey = groupKey
        )

        // 3. Upload
        Log.d("DocService", "uploadE2E encrypted ${encrypted.encryptedBlob.size} bytes, uploading...")
        // Ciphertexts go as Base64, while IVs, the signature and the payload hash go as hex.
        // file_size is the plaintext length, not the encrypted blob's size. Type, period and
        // company travel unencrypted.
        val uploadBody = mutableMapOf<String, Any?>(
            "doc_id" to reserve.docId,
            "encrypted_blob" to E2EV3CryptoService.bytesToBase64(encrypted.encryptedBlob),
            "blob_iv" to E2EV3CryptoService.bytesToHex(encrypted.blobIv),
            "blob_aad" to encrypted.aad,
            "wrapped_doc_key" to E2EV3CryptoService.bytesToBase64(encrypted.wrappedDocKey),
            "doc_key_iv" to E2EV3CryptoService.bytesToHex(encrypted.docKeyIv),
            "encrypted_filename" to E2EV3CryptoService.bytesToBase64(encrypted.encFilename),
            "filename_iv" to E2EV3CryptoService.bytesToHex(encrypted.filenameIv),
            "encrypted_mime_type" to E2EV3CryptoService.bytesToBase64(encrypted.encMime),
            "mime_iv" to E2EV3CryptoService.bytesToHex(encrypted.mimeIv),
            "file_size" to fileData.size,
            "upload_signature" to E2EV3CryptoService.bytesToHex(encrypted.signature),
            "signature_payload_hash" to E2EV3CryptoService.bytesToHex(encrypted.signaturePayloadHash),
            "doc_tipo_id" to docTipoId,
            "competencia" to competencia,
            "empresa_id" to empresaId
        )

        if (valor != null) {
            // The amount is encrypted as Kotlin's Double text, so 1234.5 becomes "1234.5" but
            // 10000000.0 becomes "1.0E7". A value of 0.0 is still encrypted and sent.
            val (encVal, valIv) = E2EV3CryptoService.encrypt(valor.toString().toByteArray(Charsets.UTF_8), groupKey, null)
            uploadBody["encrypted_valor"] = E2EV3CryptoService.bytesToBase64(encVal)
            uploadBody["valor_iv"] = E2EV3CryptoService.bytesToHex(valIv)
        }
        // The due date, unlike the amount and description, is sent in clear.
        if (vencimento != null) uploadBody["vencimento"] = vencimento
        // A null or whitespace-only description is left out entirely instead of being encrypted as
        // empty text.
        if (!observacao.isNullOrBlank()) {
            val (encDesc, descIv) = E2EV3CryptoService.encrypt(observacao.toByteArray(Charsets.UTF_8), groupKey, null)
            uploadBody["encrypted_descricao"] = E2EV3CryptoService.bytesToBase64(encDesc)
            uploadBody["descricao_iv"] = E2EV3CryptoService.bytesToHex(descIv)
        }
        // Only direct callers of this method can set the link to an original document.
        if (originalDocId != null) uploadBody["original_doc_id"] = originalDocId

        // The final PUT returns the server's result, which is logged with its docId and status.
        return apiService.requestE2EPath(
            path = "documents/e2e_documents.php",
            method = "PUT",
            queryAction = "upload",
            body = uploadBody,
            responseType = E2EUploadResult::class.java
        ).also { Log.d("DocService", "uploadE2E done docId=${it.docId} status=${it.status}") }
    }

    // =========================================================================
    // E2E v3 Download
    // =========================================================================

    suspend fun downloadAndDecryptDocument(docId: Int): DecryptedDocument {
        // The response carries the same field set the upload sent, plus the signer's id and public
        // key.
        val response: E2EDownloadResponse = apiService.requestE2EPath(
            path = "documents/e2e_documents.php",
            method = "GET",
            queryAction = "download",
            queryParams = mapOf("id" to docId.toString()),
            responseType = E2EDownloadResponse::class.java
        )

        // The key is loaded for the group and version stored with this document, not for the
        // current version.
        val groupKey = GruppenschluesselLader.schluesselFuerUpload(apiService, response.groupId, response.groupKeyVersion)

        // Decoding mirrors the upload's encoding: Base64 for ciphertexts and hex for IVs, the
        // signature and the hash.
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

        // Pin-Prüfung vor der Signaturprüfung: ein geänderter Signer-Schlüssel
        // bricht ab, bevor er in die Verifikation fließt.
        val signerHex = response.signerEd25519PublicKey
        // A null or empty signer key aborts before any pin lookup or decryption.
        if (signerHex.isNullOrEmpty()) {
            throw APIException(0, "Signer key missing while signature present", null, R.string.e2e_error_signer_key_missing)
        }
        // Match continues and Pinned logs the new fingerprint and continues. Mismatch throws,
        // passing the pinned and served fingerprints as arguments for the message.
        when (val pin = KeyPinStore.verifyOrPin(response.signerUserId, signerHex)) {
            is PinResult.Match -> { /* alles gut — weiter zur Signaturprüfung */ }
            is PinResult.Pinned -> {
                Log.d("DocService", "Signer key pinned: ${pin.fingerprint}")
            }
            is PinResult.Mismatch -> {
                throw APIException(
                    0,
                    "Signer key changed (pinned ${pin.pinnedFingerprint}, served ${pin.servedFingerprint})",
                    null,
                    R.string.e2e_error_signer_key_changed,
                    listOf(pin.pinnedFingerprint, pin.servedFingerprint)
                )
            }
        }

        // The signer key bytes are decoded only after the pin check has accepted them.
        val signerPublicKey = E2EV3CryptoService.hexToBytes(signerHex)
        val decrypted = E2EV3CryptoService.decryptDocument(encrypted, groupKey, signerPublicKey)

        // Only an explicit false rejects the document; any other value lets the result through.
        if (decrypted.signatureValid == false) {
            throw APIException(0, "Assinatura do documento inválida", null, R.string.e2e_error_signature_invalid)
        }

        // Only the plaintext and the decrypted name and MIME type are returned; the encrypted
        // fields and signer data are dropped.
        return DecryptedDocument(
            data = decrypted.plaintext,
            filename = decrypted.filename,
            mimeType = decrypted.mimeType
        )
    }
}
