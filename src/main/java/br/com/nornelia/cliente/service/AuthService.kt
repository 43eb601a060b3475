package br.com.nornelia.cliente.service

import android.util.Base64
import android.util.Log

import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.config.AppConstants
import br.com.nornelia.cliente.model.AuthSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encapsulates login, register, password change, forgot password, and recovery flows. */
class AuthService(
    private val apiService: APIService,
    private val secureStorage: SecureStorage,
) {
    companion object {
        private const val TAG = "AuthService"
    }

    suspend fun validateInvite(token: String): InviteValidateResponse {
        return apiService.request(
            action = "invite_validate",
            method = "GET",
            queryParams = mapOf("token" to token),
            responseType = InviteValidateResponse::class.java,
        )
    }

    suspend fun register(
        token: String,
        nome: String,
        email: String,
        senha: String,
    ): RegisterResult {
        // The response is discarded. A failure here throws before any salt or keypair is
        // generated, so nothing is uploaded for a rejected invite.
        apiService.request(
            action = "cliente_register",
            method = "POST",
            body = mapOf("token" to token, "nome" to nome, "email" to email),
            responseType = ClienteRegisterResponse::class.java,
        )

        val salt = E2EV3CryptoService.generateSalt()
        val params = Argon2Params()

        // Generate identity keypairs once; used for both the server upload and recovery blob.
        val keyPairs = E2EV3CryptoService.generateKeyPairs()
        // Generate the recovery code once, before the background block, so it stays in caller scope.
        val recoveryCode = E2EV3CryptoService.generateRecoveryCode()

        // Argon2 derivation is CPU- and memory-heavy, so it runs on the Default dispatcher instead
        // of the caller's thread.
        val keys = withContext(Dispatchers.Default) {
            E2EV3CryptoService.deriveKeys(senha, salt, params)
        }
        try {
            val authVerifier = E2EV3CryptoService.computeAuthVerifier(keys.authKey)
            val encPrivs = E2EV3CryptoService.encryptPrivateKeys(
                keyPairs.x25519Private, keyPairs.ed25519Private, keys.cryptoKey,
            )

            // Build recovery fields on a background thread.
            val (recovery_key_hash, recovery_blob, recovery_nonce) =
                withContext(Dispatchers.Default) {
                    val hash = E2EV3CryptoService.computeRecoveryVerifier(recoveryCode, salt)
                    val recoveryCryptoKey = E2EV3CryptoService.deriveRecoveryCryptoKey(recoveryCode, salt)
                    val blobData = E2EV3CryptoService.encryptRecoveryBlob(
                        keyPairs.x25519Private, keyPairs.ed25519Private, recoveryCryptoKey,
                    )
                    // The recovery key is only needed to seal the blob, so it is wiped inside the
                    // block before returning.
                    recoveryCryptoKey.fill(0)
                    Triple(hash, blobData.first, blobData.second)
                }

            val body: Map<String, Any?> = mapOf(
                "email" to email,
                "display_name" to nome.ifBlank { email },
                "auth_verifier" to E2EV3CryptoService.bytesToHex(authVerifier),
                "salt" to E2EV3CryptoService.bytesToHex(salt),
                "argon2_time" to params.time,
                "argon2_mem" to params.mem,
                "argon2_par" to params.parallelism,
                "x25519_pub" to E2EV3CryptoService.bytesToHex(keyPairs.x25519Public),
                "ed25519_pub" to E2EV3CryptoService.bytesToHex(keyPairs.ed25519Public),
                "x25519_priv_enc" to E2EV3CryptoService.bytesToBase64(encPrivs.x25519Enc),
                "ed25519_priv_enc" to E2EV3CryptoService.bytesToBase64(encPrivs.ed25519Enc),
                "priv_enc_nonce" to E2EV3CryptoService.bytesToHex(encPrivs.nonce),
                // The server receives only a verifier hash of the recovery code and the
                // encrypted recovery blob.
                "recovery_key_hash" to E2EV3CryptoService.bytesToHex(recovery_key_hash),
                "recovery_blob" to E2EV3CryptoService.bytesToBase64(recovery_blob),
                "recovery_nonce" to E2EV3CryptoService.bytesToHex(recovery_nonce),
                "nome" to nome,
                "role" to "cliente",
            )

            val response = apiService.requestAuth(
                path = "auth/register.php",
                body = body,
                responseType = E2ERegisterResponse::class.java,
            )

            // Tokens are saved before initialize/setKeys, matching the order used in login.
            response.accessToken?.let { secureStorage.setString(AppConstants.KEY_E2E_ACCESS_TOKEN, it) }
            response.refreshToken?.let { secureStorage.setString(AppConstants.KEY_REFRESH_TOKEN, it) }
            E2EV3CryptoService.initialize(secureStorage)
            E2EV3CryptoService.setKeys(
                keyPairs.x25519Private, keyPairs.x25519Public,
                keyPairs.ed25519Private, keyPairs.ed25519Public,
                secureStorage,
            )
            Log.d(TAG, "E2E registration OK userId=${response.userId}")
            return RegisterResult(response.userId, recoveryCode)
        } finally {
            // Runs on success and failure alike, so derived keys and the generated keypairs are
            // wiped even if the upload throws.
            keys.zeroize()
            keyPairs.zeroize()
        }
    }

    suspend fun login(email: String, senha: String): LoginResponse {
        val challenge = apiService.requestAuth(
            path = "auth/login.php",
            body = mapOf("action" to "challenge", "email" to email),
            responseType = LoginChallengeResponse::class.java,
        )

        val salt = E2EV3CryptoService.hexToBytes(challenge.salt)
        val nonce = E2EV3CryptoService.hexToBytes(challenge.nonce)
        // The salt length is passed along with the server-supplied cost parameters.
        val params = Argon2Params.fromChallenge(
            challenge.argon2Time, challenge.argon2Mem, challenge.argon2Par, salt.size,
        )

        val keys = withContext(Dispatchers.Default) {
            E2EV3CryptoService.deriveKeys(senha, salt, params)
        }
        try {
            val authVerifier = E2EV3CryptoService.computeAuthVerifier(keys.authKey)
            // The proof ties the verifier to this challenge's nonce. The nonce is echoed back as
            // the server's original hex string.
            val loginProof = E2EV3CryptoService.computeLoginProof(authVerifier, nonce)

            val loginBody: Map<String, Any?> = mapOf(
                "action" to "login",
                "email" to email,
                "nonce" to challenge.nonce,
                "login_proof" to E2EV3CryptoService.bytesToHex(loginProof),
            )

            val response = apiService.requestAuth(
                path = "auth/login.php",
                body = loginBody,
                responseType = LoginResponse::class.java,
            )

            // Persist tokens before installing keys.
            secureStorage.setString(AppConstants.KEY_JWT, response.jwt)
            response.accessToken?.let { secureStorage.setString(AppConstants.KEY_E2E_ACCESS_TOKEN, it) }
            response.refreshToken?.let { secureStorage.setString(AppConstants.KEY_REFRESH_TOKEN, it) }
            response.apiKey?.let { secureStorage.setString(AppConstants.KEY_API_KEY, it) }

            E2EV3CryptoService.initialize(secureStorage)

            // A failure to decrypt the private keys is logged, not thrown; the session is
            // still stored below.
            try {
                // If this fails, login still succeeds but no identity keys are installed.
                installPrivateKeys(response, keys.cryptoKey)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to decrypt E2E private keys: ${e.message}")
            }

            val session = AuthSession(
                userId = response.userId,
                nome = response.nome,
                email = response.email,
                apiKey = response.apiKey ?: "",
                jwt = response.jwt,
                refreshToken = response.refreshToken ?: "",
                clienteId = response.clienteId,
                clienteNome = response.clienteNome,
                clienteCnpj = "",
                escritorioId = response.escritorioId,
                escritorioNome = response.escritorioNome,
                plano = "",
            )
            secureStorage.setSession(session)

            // Persist for fast biometric re-authentication. Never the crypto_key, and
            // cleared at logout.
            secureStorage.setString(AppConstants.KEY_AUTH_VERIFIER, E2EV3CryptoService.bytesToHex(authVerifier))
            secureStorage.setString(AppConstants.KEY_AUTH_EMAIL, email)

            return response
        } finally {
            // Wipes derived keys whether or not the login request or key install succeeded.
            keys.zeroize()
        }
    }

    private fun installPrivateKeys(response: LoginResponse, cryptoKey: ByteArray) {
        // Any missing field ends the method quietly, leaving keys uninstalled; callers get no
        // error.
        val x25519PrivEnc = response.x25519PrivEnc ?: return
        val ed25519PrivEnc = response.ed25519PrivEnc ?: return
        val privEncNonce = response.privEncNonce ?: return
        val x25519Pub = response.x25519Pub ?: return
        val ed25519Pub = response.ed25519Pub ?: return

        val (x25519Priv, ed25519Priv) = E2EV3CryptoService.decryptPrivateKeys(
            E2EV3CryptoService.base64ToBytes(x25519PrivEnc),
            E2EV3CryptoService.base64ToBytes(ed25519PrivEnc),
            E2EV3CryptoService.hexToBytes(privEncNonce),
            cryptoKey,
        )

        E2EV3CryptoService.setKeys(
            x25519Priv, E2EV3CryptoService.hexToBytes(x25519Pub),
            ed25519Priv, E2EV3CryptoService.hexToBytes(ed25519Pub),
            secureStorage,
        )
        // Decrypted private keys are wiped here once handed to setKeys.
        x25519Priv.fill(0)
        ed25519Priv.fill(0)
        Log.d(TAG, "E2E private keys decrypted and installed")
    }

    // ── Forgot password / account recovery ───────────────────────────────────

    /** Sends an "I forgot my password" request for the given account email. */
    suspend fun requestRecoveryEmail(email: String) {
        apiService.requestAuth(
            path = "auth/password.php",
            body = mapOf(
                "action" to "email_request",
                "email" to email,
            ),
            responseType = JsonSuccessResponse::class.java,
        )
    }

    /** Returns the recovery status of the authenticated account. */
    suspend fun recoveryStatus(): RecoveryStatusResponse {
        return apiService.requestE2EPath(
            path = "auth/password.php",
            queryAction = "recovery_status",
            body = mapOf("action" to "recovery_status"),
            responseType = RecoveryStatusResponse::class.java,
        )
    }

    /**
     * Generates and stores a fresh recovery code for the authenticated account, in exchange
     * for a proof of the current password. Returns the code, displayed once for the user to
     * store offline.
     */
    suspend fun setupRecoveryCode(currentPassword: String): String {
        // The account email comes from the server's recovery status, not from the local session.
        val status = recoveryStatus()
        val challenge = apiService.requestAuth(
            path = "auth/login.php",
            body = mapOf("action" to "challenge", "email" to status.email),
            responseType = LoginChallengeResponse::class.java,
        )
        val salt = E2EV3CryptoService.hexToBytes(challenge.salt)
        val nonce = E2EV3CryptoService.hexToBytes(challenge.nonce)
        val params = Argon2Params.fromChallenge(
            challenge.argon2Time, challenge.argon2Mem, challenge.argon2Par, salt.size,
        )

        // Returns the new code together with the request body.
        val container = withContext(Dispatchers.Default) {
            // The current password is verified by the server through this proof. A wrong password
            // fails only at the setup_recovery request below.
            val keys = E2EV3CryptoService.deriveKeys(currentPassword, salt, params)
            val authVerifier = E2EV3CryptoService.computeAuthVerifier(keys.authKey)
            val proof = E2EV3CryptoService.computeLoginProof(authVerifier, nonce)
            val recoveryCode = E2EV3CryptoService.generateRecoveryCode()
            val material = E2EV3CryptoService.buildRecoveryMaterial(recoveryCode, salt)
            // The code is returned alongside the body because it is shown to the user only after
            // the server accepts it.
            recoveryCode to mapOf<String, Any?>(
                "action" to "setup_recovery",
                "current_proof" to E2EV3CryptoService.bytesToHex(proof),
                "current_nonce" to challenge.nonce,
                "new_recovery_key_hash" to E2EV3CryptoService.bytesToHex(material.first),
                "new_recovery_blob" to Base64.encodeToString(material.second, Base64.NO_WRAP),
                "new_recovery_nonce" to E2EV3CryptoService.bytesToHex(material.third),
            )
        }
        apiService.requestE2EPath(
            path = "auth/password.php",
            queryAction = "setup_recovery",
            body = container.second,
            responseType = JsonSuccessResponse::class.java,
        )
        return container.first
    }

    /**
     * Recovers the account using the recovery code: fetch the salt and encrypted recovery
     * blob (challenge), decrypt the blob locally with the code, prove possession of the code
     * to the server and install a new password.
     */
    suspend fun recoverWithCode(email: String, recoveryCode: String, newPassword: String) {
        // Step 1: server returns the salt, nonce and recovery blob to be decrypted locally.
        val challenge = apiService.requestAuth(
            path = "auth/password.php",
            body = mapOf(
                "action" to "recover_challenge",
                "email" to email,
            ),
            responseType = RecoverChallengeResponse::class.java,
        )

        val salt = E2EV3CryptoService.hexToBytes(challenge.salt)
        val nonce = E2EV3CryptoService.hexToBytes(challenge.nonce)
        // DEFAULT decoding accepts line breaks in the server's Base64.
        val recoveryBlob = Base64.decode(challenge.recoveryBlob, Base64.DEFAULT)
        val recoveryNonce = E2EV3CryptoService.hexToBytes(challenge.recoveryNonce)
        // Surrounding spaces and letter case in the typed code do not change the derived key or
        // verifier.
        val normalizedCode = recoveryCode.trim().uppercase()

        // Step 2: derive the recovery key and open the blob that holds the identity keys.
        // Heavy Argon2 work runs off the main thread.
        val body = withContext(Dispatchers.Default) {
            val recoveryCryptoKey = E2EV3CryptoService.deriveRecoveryCryptoKey(normalizedCode, salt)
            // Any decryption failure becomes a 401 "invalid code" error. The underlying exception
            // is dropped, so a corrupt blob is reported as a wrong code too.
            val plaintextKeys = try {
                E2EV3CryptoService.decryptRecoveryBlob(recoveryBlob, recoveryNonce, recoveryCryptoKey)
            } catch (e: Exception) {
                // A blob that does not decrypt means the code was wrong.
                throw APIException(
                    statusCode = 401,
                    message = "Código de recuperação inválido.",
                    messageRes = R.string.forgot_error_invalid_code,
                )
            }
            // The same identity keys are re-encrypted under both the new password key and the new
            // recovery key.
            val (x25519Priv, ed25519Priv) = plaintextKeys

            // Step 3: prove possession of the code without revealing it.
            val recoveryVerifier = E2EV3CryptoService.computeRecoveryVerifier(normalizedCode, salt)
            // Same proof construction as login, using the recovery verifier in place of the auth
            // verifier.
            val recoveryProof = E2EV3CryptoService.computeLoginProof(recoveryVerifier, nonce)

            // Build the new password material: fresh salt, Argon2id keys, encrypted private
            // keys, and a fresh recovery blob.
            val newSalt = E2EV3CryptoService.generateSalt()
            val newKeys = E2EV3CryptoService.deriveKeys(newPassword, newSalt, Argon2Params())
            val newAuthVerifier = E2EV3CryptoService.computeAuthVerifier(newKeys.authKey)
            val encPrivs = E2EV3CryptoService.encryptPrivateKeys(x25519Priv, ed25519Priv, newKeys.cryptoKey)
            val newRecoveryVerifier = E2EV3CryptoService.computeRecoveryVerifier(normalizedCode, newSalt)
            val newRecoveryCryptoKey = E2EV3CryptoService.deriveRecoveryCryptoKey(normalizedCode, newSalt)
            val newRecoveryBlob =
                E2EV3CryptoService.encryptRecoveryBlob(x25519Priv, ed25519Priv, newRecoveryCryptoKey)

            // These defaults must match the Argon2Params() used for newKeys above. The server
            // stores them and later returns them in login challenges, so a mismatch would make the
            // new password underive.
            val argParams = Argon2Params()
            mapOf(
                "action" to "recover_verify",
                "email" to email,
                "nonce" to challenge.nonce,
                "recovery_proof" to E2EV3CryptoService.bytesToHex(recoveryProof),
                "new_auth_verifier" to E2EV3CryptoService.bytesToHex(newAuthVerifier),
                "new_salt" to E2EV3CryptoService.bytesToHex(newSalt),
                "new_argon2_time" to argParams.time,
                "new_argon2_mem" to argParams.mem,
                "new_argon2_par" to argParams.parallelism,
                "new_x25519_priv_enc" to Base64.encodeToString(encPrivs.x25519Enc, Base64.NO_WRAP),
                "new_ed25519_priv_enc" to Base64.encodeToString(encPrivs.ed25519Enc, Base64.NO_WRAP),
                "new_priv_enc_nonce" to E2EV3CryptoService.bytesToHex(encPrivs.nonce),
                "new_recovery_key_hash" to E2EV3CryptoService.bytesToHex(newRecoveryVerifier),
                "new_recovery_blob" to Base64.encodeToString(newRecoveryBlob.first, Base64.NO_WRAP),
                "new_recovery_nonce" to E2EV3CryptoService.bytesToHex(newRecoveryBlob.second),
            )
        }

        // Step 4: the server verifies the proof and stores the new credentials.
        apiService.requestAuth(
            path = "auth/password.php",
            body = body,
            responseType = RecoverVerifyResponse::class.java,
        )
    }

    // ── Biometric re-login ────────────────────────────────────────────────────

    /** True when fast biometric re-authentication is enabled and usable. */
    fun canBiometricRelogin(): Boolean {
        // A missing flag counts as enabled; only the exact string "false" turns it off.
        val enabled = secureStorage.getString(AppConstants.KEY_BIOMETRIC_RELOGIN) != "false"
        return enabled &&
            secureStorage.getString(AppConstants.KEY_AUTH_VERIFIER) != null &&
            secureStorage.getString(AppConstants.KEY_AUTH_EMAIL) != null
    }

    /**
     * Re-authenticates with the server using the stored auth verifier (no password, no Argon2id).
     * Returns true if a fresh JWT/refresh token was obtained.
     */
    suspend fun reauthenticateWithVerifier(): Boolean {
        // Without either stored value there is nothing to prove with, so the method returns false
        // before any network call.
        val verifierHex = secureStorage.getString(AppConstants.KEY_AUTH_VERIFIER) ?: return false
        val email = secureStorage.getString(AppConstants.KEY_AUTH_EMAIL) ?: return false
        return try {
            val challenge = apiService.requestAuth(
                path = "auth/login.php",
                body = mapOf("action" to "challenge", "email" to email),
                responseType = LoginChallengeResponse::class.java,
            )
            // Only a proof over the fresh nonce is sent, never the verifier itself. No session is
            // written and no keys are installed here; only tokens are refreshed.
            val nonce = E2EV3CryptoService.hexToBytes(challenge.nonce)
            val verifier = E2EV3CryptoService.hexToBytes(verifierHex)
            val proof = E2EV3CryptoService.computeLoginProof(verifier, nonce)

            val response = apiService.requestAuth(
                path = "auth/login.php",
                body = mapOf(
                    "action" to "login",
                    "email" to email,
                    "nonce" to challenge.nonce,
                    "login_proof" to E2EV3CryptoService.bytesToHex(proof),
                ),
                responseType = LoginResponse::class.java,
            )
            secureStorage.setString(AppConstants.KEY_JWT, response.jwt)
            response.accessToken?.let { secureStorage.setString(AppConstants.KEY_E2E_ACCESS_TOKEN, it) }
            response.refreshToken?.let { secureStorage.setString(AppConstants.KEY_REFRESH_TOKEN, it) }
            response.apiKey?.let { secureStorage.setString(AppConstants.KEY_API_KEY, it) }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Biometrische Neuanmeldung fehlgeschlagen: ${e.message}")
            false
        }
    }

    // ── Password change ────────────────────────────────────────────────────────

    /**
     * Changes the account password and returns the freshly generated recovery code (displayed
     * once for the user to store offline). The current password is used to prove ownership of
     * the identity keys; a new salt is generated, the Argon2id keys are re-derived and the
     * identity keys are re-encrypted under the new cryptoKey. The recovery blob is re-created
     * for the new salt.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String): String {
        // Password change re-encrypts the in-memory identity keys, so they must already be loaded
        // by a successful login.
        val x25519Priv = E2EV3CryptoService.x25519Private
            ?: throw APIException(
                statusCode = 0,
                message = "Chaves não carregadas. Faça login novamente.",
                messageRes = R.string.error_session_expired,
            )
        val ed25519Priv = E2EV3CryptoService.ed25519Private
            ?: throw APIException(
                statusCode = 0,
                message = "Chaves não carregadas. Faça login novamente.",
                messageRes = R.string.error_session_expired,
            )
        // The email for the challenge comes from the stored session.
        val email = secureStorage.getSession()?.email
            ?: throw APIException(
                statusCode = 0,
                message = "Sessão inválida. Faça login novamente.",
                messageRes = R.string.error_session_expired,
            )

        // Step 1: Get a fresh challenge for the *current*-password proof.
        val challenge = apiService.requestAuth(
            path = "auth/login.php",
            body = mapOf("action" to "challenge", "email" to email),
            responseType = LoginChallengeResponse::class.java,
        )

        // Step 2: heavy Argon2id work off the main thread.
        val (recoveryCode, body, newVerifierHex) = withContext(Dispatchers.Default) {
            val curSalt = E2EV3CryptoService.hexToBytes(challenge.salt)
            val curNonce = E2EV3CryptoService.hexToBytes(challenge.nonce)
            // Uses the server's current cost parameters so the current password derives the same
            // keys it was registered with.
            val curParams = Argon2Params.fromChallenge(
                challenge.argon2Time, challenge.argon2Mem, challenge.argon2Par, curSalt.size,
            )
            val curKeys = E2EV3CryptoService.deriveKeys(currentPassword, curSalt, curParams)
            val curVerifier = E2EV3CryptoService.computeAuthVerifier(curKeys.authKey)
            val curProof = E2EV3CryptoService.computeLoginProof(curVerifier, curNonce)

            // Build the new password material: fresh salt, new Argon2id keys, re-encrypted
            // identity keys, and a fresh recovery blob.
            val newSalt = E2EV3CryptoService.generateSalt()
            val newKeys = E2EV3CryptoService.deriveKeys(newPassword, newSalt, Argon2Params())
            val newVerifier = E2EV3CryptoService.computeAuthVerifier(newKeys.authKey)
            val encPrivs = E2EV3CryptoService.encryptPrivateKeys(x25519Priv, ed25519Priv, newKeys.cryptoKey)

            // Generate a fresh recovery code + blob for the new salt.
            val recoveryCode = E2EV3CryptoService.generateRecoveryCode()
            val recoveryVerifier = E2EV3CryptoService.computeRecoveryVerifier(recoveryCode, newSalt)
            val recoveryCryptoKey = E2EV3CryptoService.deriveRecoveryCryptoKey(recoveryCode, newSalt)
            val recoveryBlob = E2EV3CryptoService.encryptRecoveryBlob(x25519Priv, ed25519Priv, recoveryCryptoKey)

            // Must stay equal to the Argon2Params() passed to deriveKeys for newKeys. These are
            // the parameters the server hands back at the next login.
            val argParams = Argon2Params()
            val newVerifierHex = E2EV3CryptoService.bytesToHex(newVerifier)

            val postBody = mapOf<String, Any?>(
                "action" to "change",
                "current_proof" to E2EV3CryptoService.bytesToHex(curProof),
                "current_nonce" to challenge.nonce,
                "new_auth_verifier" to newVerifierHex,
                "new_salt" to E2EV3CryptoService.bytesToHex(newSalt),
                "new_argon2_time" to argParams.time,
                "new_argon2_mem" to argParams.mem,
                "new_argon2_par" to argParams.parallelism,
                "new_x25519_priv_enc" to Base64.encodeToString(encPrivs.x25519Enc, Base64.NO_WRAP),
                "new_ed25519_priv_enc" to Base64.encodeToString(encPrivs.ed25519Enc, Base64.NO_WRAP),
                "new_priv_enc_nonce" to E2EV3CryptoService.bytesToHex(encPrivs.nonce),
                "new_recovery_key_hash" to E2EV3CryptoService.bytesToHex(recoveryVerifier),
                "new_recovery_blob" to Base64.encodeToString(recoveryBlob.first, Base64.NO_WRAP),
                "new_recovery_nonce" to E2EV3CryptoService.bytesToHex(recoveryBlob.second),
            )
            Triple(recoveryCode, postBody, newVerifierHex)
        }

        // Step 3: the server verifies the current password and applies the changes.
        val resp = apiService.requestE2EPath(
            path = "auth/password.php",
            method = "POST",
            queryAction = "change",
            body = body,
            responseType = ChangePasswordResponse::class.java,
        )

        // Step 4: persist the rotated tokens and update the biometric slot.
        resp.accessToken?.let { secureStorage.setString(AppConstants.KEY_E2E_ACCESS_TOKEN, it) }
        resp.refreshToken?.let { secureStorage.setString(AppConstants.KEY_REFRESH_TOKEN, it) }
        // The biometric slot is rewritten only if it already exists. This keeps biometric re-login
        // working with the new password without enabling it where it was off.
        if (secureStorage.getString(AppConstants.KEY_AUTH_VERIFIER) != null) {
            // Only update if biometric re-login data is stored — avoids keeping a stale verifier.
            secureStorage.setString(AppConstants.KEY_AUTH_VERIFIER, newVerifierHex)
        }

        return recoveryCode
    }

    fun logout() {
        // Keys are wiped before the session is cleared.
        E2EV3CryptoService.zeroizeAllKeys(secureStorage)
        E2EV3CryptoService.clearGroupKeyCaches()
        SchluesselStatus.zuruecksetzen()
        // Forget pinned peer keys for this account.
        KeyPinStore.initialize(secureStorage)
        KeyPinStore.clear()
        secureStorage.clearSession()
        // Remove biometric re-login data — logging out explicitly ends the authenticated session.
        secureStorage.removeString(AppConstants.KEY_AUTH_VERIFIER)
        secureStorage.removeString(AppConstants.KEY_AUTH_EMAIL)
    }

}
