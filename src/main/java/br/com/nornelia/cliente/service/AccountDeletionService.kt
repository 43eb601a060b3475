package br.com.nornelia.cliente.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exclusão server-side da conta pelo próprio usuário.
 */
class AccountDeletionService(
    private val apiService: APIService,
    private val secureStorage: SecureStorage
) {
    /** Prévia da exclusão da conta. */
    @Throws(APIException::class)
    suspend fun preview(): AccountDeletionPreview {
        return apiService.requestE2EPath(
            "account/delete.php",
            "GET", "preview", null, null,
            AccountDeletionPreview::class.java
        )
    }

    /**
     * Exclui a conta. A senha NÃO vai ao servidor: roda o login E2E para
     * gerar o login_proof que prova posse do auth_key. Lança em erro;
     * ao retornar sem exceção, a conta foi excluída (server) e o estado local
     * limpo.
     */
    @Throws(APIException::class)
    suspend fun deleteAccount(email: String, senha: String) {
        // (1) Challenge — salt, nonce e params Argon2.
        val challenge = apiService.requestAuth(
            "auth/login.php",
            mapOf("action" to "challenge", "email" to email),
            LoginChallengeResponse::class.java
        )
        val saltBytes = E2EV3CryptoService.hexToBytes(challenge.salt)
        val nonceBytes = E2EV3CryptoService.hexToBytes(challenge.nonce)

        // (2) derive_keys + login_proof — as chaves derivadas são sempre
        //     zeradas no finally.
        val argon2Params = Argon2Params.fromChallenge(
            challenge.argon2Time,
            challenge.argon2Mem,
            challenge.argon2Par,
            saltBytes.size
        )
        // Declared outside the try so the proof can still be used after the keys are zeroed.
        val loginProof: ByteArray
        // Argon2 derivation is CPU-bound, so it runs on the Default dispatcher instead of the
        // caller's thread.
        val keys = withContext(Dispatchers.Default) {
            E2EV3CryptoService.deriveKeys(senha, saltBytes, argon2Params)
        }
        try {
            val authVerifier = E2EV3CryptoService.computeAuthVerifier(keys.authKey)
            loginProof = E2EV3CryptoService.computeLoginProof(authVerifier, nonceBytes)
        } finally {
            // This runs even if computing the proof throws, so the derived keys never outlive this
            // block. Only the login proof leaves it.
            keys.zeroize()
        }

        // (3) Confirmar com o nonce e o login_proof.
        apiService.requestE2EPath(
            "account/delete.php",
            "POST", "confirm", null,
            mapOf(
                "nonce" to challenge.nonce,
                "login_proof" to E2EV3CryptoService.bytesToHex(loginProof)
            ),
            AccountDeletionResult::class.java
        )

        // (4) Limpar o estado local.
        purgeLocalState()
    }

    /** Zera as chaves, limpa os pins de chave e a sessão. */
    private fun purgeLocalState() {
        // This is reached only if the confirm request returned without throwing. A failed deletion
        // leaves the keys, pins and session intact.
        E2EV3CryptoService.zeroizeAllKeys(secureStorage)
        KeyPinStore.initialize(secureStorage)
        KeyPinStore.clear()
        secureStorage.clearSession()
    }
}
