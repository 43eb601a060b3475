/*
 * Holds the Compose-observable state for sign-in, invite checks, registration, recovery codes,
 * password recovery, biometric re-login and onboarding, with one method per user action. Most
 * actions launch a coroutine in viewModelScope that sets isLoading, clears errorMessage and calls
 * AuthService. An APIException puts its message into errorMessage, and any other exception puts a
 * localized fallback there. The session is restored from SecureStorage in init, read back after
 * login or biometric re-login, and cleared in the UI by logout and sitzungBeendet. After a session
 * is established, the code initializes E2EV3CryptoService or loads group keys, depending on the
 * path, and most paths register the FCM token.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.config.AppConstants
import br.com.nornelia.cliente.model.AuthSession
import br.com.nornelia.cliente.service.APIException
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.AuthService
import br.com.nornelia.cliente.service.E2EV3CryptoService
import br.com.nornelia.cliente.service.GruppenschluesselLader
import br.com.nornelia.cliente.service.JsonSuccessResponse
import br.com.nornelia.cliente.service.NotificationService
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.util.appString
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One SecureStorage instance is passed to both services, and this class reads the session and
     * JWT from that same instance.
     */
    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)
    private val authService = AuthService(apiService, secureStorage)
    /**
     * Plain SharedPreferences, separate from SecureStorage, holding only the onboarding flag read
     * in init and written by completeOnboarding.
     */
    private val prefs = application.getSharedPreferences("nornelia_app_prefs", Context.MODE_PRIVATE)

    // ── Estado de autenticação ────────────────────────────────────────────────

    var isAuthenticated by mutableStateOf(false)
        private set

    var hasCompletedOnboarding by mutableStateOf(false)
        private set

    var session by mutableStateOf<AuthSession?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    // ── Estado do convite ─────────────────────────────────────────────────────

    var isValidatingInvite by mutableStateOf(false)
        private set

    var inviteError by mutableStateOf<String?>(null)
        private set

    var inviteEscritorioNome by mutableStateOf<String?>(null)
        private set

    var inviteClienteNome by mutableStateOf<String?>(null)
        private set

    var inviteEmail by mutableStateOf<String?>(null)
        private set

    // ── Código de recuperação (pós-cadastro) ──────────────────────────────────

    var pendingRecoveryCode by mutableStateOf<String?>(null)
        private set

    /**
     * Filled by login or its delayed retry only when the server reports no recovery code yet;
     * cleared by wiederherstellungscodeBestaetigt.
     */
    var ersterWiederherstellungscode by mutableStateOf<String?>(null)
        private set

    // ── Estado de recuperação de senha ──────────────────────────────────────

    var recoveryEmailSent by mutableStateOf(false)
        private set

    var recoveryDone by mutableStateOf(false)
        private set

    init {
        // loadSession runs first and may start FCM registration; the onboarding flag defaults to
        // false when the key was never written.
        loadSession()
        hasCompletedOnboarding = prefs.getBoolean("has_completed_onboarding", false)
    }

    // ── Autenticação ──────────────────────────────────────────────────────────

    private fun loadSession() {
        val saved = secureStorage.getSession()
        val jwt = secureStorage.getString(AppConstants.KEY_JWT)

        // Só restaura se a sessão existe com JWT e userId válido (não 0)
        // Se qualquer parte estiver ausente, a sessão está incompleta → limpar e forçar login
        if (saved != null && jwt != null && jwt.isNotBlank() && saved.userId != 0) {
            session = saved
            isAuthenticated = true
            // Only this restore path and a successful biometric re-login initialize
            // E2EV3CryptoService; login calls loadGroupKeys instead.
            E2EV3CryptoService.initialize(secureStorage)
            registerFcmToken()
        } else {
            // Sessão incompleta ou ausente — limpa qualquer dado residual
            secureStorage.clearSession()
        }
    }

    /**
     * isLoading is reset in finally whichever branch runs.
     */
    fun login(email: String, senha: String) {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                val result = authService.login(email, senha)
                Log.d("AuthViewModel", "Login OK: userId=${result.userId} nome=${result.nome}")
                // The session is read back from SecureStorage after authService.login returns
                // instead of being built from result.
                session = secureStorage.getSession()
                isAuthenticated = true
                loadGroupKeys()

                // Código de recuperação da conta: criado uma única vez,
                // se ainda não existir no servidor.
                try {
                    // Failures here are caught by the inner try and never reach the outer catch,
                    // so login still counts as successful and registerFcmToken still runs.
                    val geraStatus = authService.recoveryStatus()
                    if (!geraStatus.hasRecoveryCode) {
                        ersterWiederherstellungscode =
                            authService.setupRecoveryCode(senha)
                    }
                } catch (e: Exception) {
                    Log.w("AuthViewModel", "Wiederherstellungscode bei erster Anmeldung nicht angelegt: ${e.message}")
                    // Segunda tentativa em segundo plano, após uma espera,
                    // só se o usuário ainda estiver autenticado.
                    viewModelScope.launch {
                        // Waits 65_000 ms (65 seconds) with senha held in the closure. If
                        // sitzungBeendet, logout or a failed biometric re-login set
                        // isAuthenticated to false meanwhile, the retry does nothing. A failure is
                        // only logged, with no third attempt.
                        delay(65_000L)
                        if (!isAuthenticated) return@launch
                        runCatching {
                            val status = authService.recoveryStatus()
                            if (!status.hasRecoveryCode) {
                                ersterWiederherstellungscode = authService.setupRecoveryCode(senha)
                            }
                        }.onFailure { Log.w("AuthViewModel", "Zweiter Versuch fehlgeschlagen: ${it.message}") }
                    }
                }

                registerFcmToken()
            } catch (e: APIException) {
                errorMessage = e.message
            } catch (e: Exception) {
                errorMessage = getApplication<Application>().appString(R.string.error_network)
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Being suspend, this finishes before login moves on to the recovery-code check.
     */
    private suspend fun loadGroupKeys() {
        GruppenschluesselLader.lade(apiService)
    }

    // ── Convite ───────────────────────────────────────────────────────────────

    fun validateInvite(token: String) {
        viewModelScope.launch {
            isValidatingInvite = true
            inviteError = null
            try {
                val nameData = authService.validateInvite(token)
                inviteEscritorioNome = nameData.escritorioNome
                // Falls back to nome when clienteNome is null.
                inviteClienteNome = nameData.clienteNome ?: nameData.nome
                inviteEmail = nameData.email
            } catch (e: APIException) {
                inviteError = e.message
            } catch (e: Exception) {
                inviteError = getApplication<Application>().appString(R.string.error_network)
            } finally {
                isValidatingInvite = false
            }
        }
    }

    // ── Registro ──────────────────────────────────────────────────────────────

    fun register(token: String, nome: String, email: String, senha: String, confirmarSenha: String) {
        // These checks run before any coroutine starts, so a bad password sets errorMessage at
        // once with no network call. For example, a 7-character senha stops here even if
        // confirmarSenha also differs.
        if (senha.length < 8) {
            errorMessage = getApplication<Application>().getString(R.string.register_password_too_short)
            return
        }
        if (senha != confirmarSenha) {
            errorMessage = getApplication<Application>().getString(R.string.register_password_mismatch)
            return
        }

        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                val result = authService.register(token, nome, email, senha)
                Log.d("AuthViewModel", "Register OK: userId=${result.userId}")
                // A successful registration only stores the recovery code and leaves
                // isAuthenticated false.
                pendingRecoveryCode = result.recoveryCode
            } catch (e: APIException) {
                errorMessage = e.message
            } catch (e: Exception) {
                errorMessage = getApplication<Application>().appString(R.string.register_error_generic)
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Limpa o código de recuperação exibido e avisa o servidor de que ele
     * foi confirmado. Falhas no aviso são ignoradas.
     */
    fun wiederherstellungscodeBestaetigt() {
        // Cleared before the request, so the UI hides the code even if the server notice fails.
        ersterWiederherstellungscode = null
        viewModelScope.launch {
            runCatching {
                apiService.request(
                    action = "codigo_confirmado",
                    body = mapOf("tipo" to "recuperacao"),
                    responseType = JsonSuccessResponse::class.java,
                )
            }
        }
    }

    fun confirmRecoveryCode() {
        // Clears the post-registration code locally only; unlike wiederherstellungscodeBestaetigt,
        // nothing is sent to the server.
        pendingRecoveryCode = null
    }

    // ── Esqueci minha senha ───────────────────────────────────────────────────

    fun forgotPassword(email: String) {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                authService.requestRecoveryEmail(email)
                // Becomes true only when requestRecoveryEmail returns without throwing, and stays
                // true until resetRecoveryState.
                recoveryEmailSent = true
            } catch (e: APIException) {
                errorMessage = e.message
            } catch (e: Exception) {
                errorMessage = getApplication<Application>().appString(R.string.forgot_error_send)
            } finally {
                isLoading = false
            }
        }
    }

    fun recoverWithCode(email: String, code: String, newPassword: String) {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                authService.recoverWithCode(email, code, newPassword)
                // Set only after recoverWithCode returns; this does not log the user in.
                recoveryDone = true
            } catch (e: APIException) {
                errorMessage = e.message
            } catch (e: Exception) {
                errorMessage = getApplication<Application>().appString(R.string.forgot_error_reset)
            } finally {
                isLoading = false
            }
        }
    }

    fun resetRecoveryState() {
        // Clears both recovery flags and errorMessage, so a new forgot-password flow starts
        // without a stale success or error.
        recoveryEmailSent = false
        recoveryDone = false
        errorMessage = null
    }

    // ── Login por biometria ───────────────────────────────────────────────────

    fun canBiometricRelogin(): Boolean = authService.canBiometricRelogin()

    /** Limpa a sessão na UI sem contactar o servidor. */
    fun sitzungBeendet() {
        // SecureStorage is not touched here, unlike logout, which calls authService.logout.
        session = null
        isAuthenticated = false
    }

    // Guarda só um hash de e-mail e senha, para saber se este acesso já
    // foi salvo no gerenciador de senhas sem manter a senha em texto.
    fun zugangSchonHinterlegt(email: String, passwort: String): Boolean =
        secureStorage.getString(AppConstants.KEY_ZUGANG_HINTERLEGT) == zugangHash(email, passwort)

    fun merkeZugangHinterlegt(email: String, passwort: String) {
        // Stores the same hash zugangSchonHinterlegt compares against, so that check is true only
        // for this exact email and password pair.
        secureStorage.setString(AppConstants.KEY_ZUGANG_HINTERLEGT, zugangHash(email, passwort))
    }

    /**
     * SHA-256 over the UTF-8 bytes of email, a NUL character and passwort, written as two
     * lowercase hex digits per byte, which gives 64 characters. The NUL separator keeps email "ab"
     * with passwort "c" apart from email "a" with passwort "bc".
     */
    private fun zugangHash(email: String, passwort: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$email\u0000$passwort".toByteArray())
            .joinToString("") { "%02x".format(it) }

    suspend fun reauthenticateBiometric(): Boolean {
        // On success this initializes E2EV3CryptoService as loadSession does and loads group keys
        // as login does, but it never calls registerFcmToken.
        val ok = authService.reauthenticateWithVerifier()
        if (ok) {
            session = secureStorage.getSession()
            isAuthenticated = true
            E2EV3CryptoService.initialize(secureStorage)
            loadGroupKeys()
        } else {
            // Reautenticação falhou — force password login
            session = null
            isAuthenticated = false
        }
        return ok
    }

    fun logout() {
        // Captura o device ID antes de limpar a sessão
        val deviceId = runCatching {
            // ANDROID_ID is read synchronously; if the lookup throws, deviceId is null and server
            // unregistration is skipped.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

        // The steps run in order in one coroutine. deleteToken and the cache cleanup are wrapped
        // in runCatching, so their failures do not stop the later steps.
        viewModelScope.launch {
            // 1. Desregistra o token FCM no servidor (enquanto ainda autenticado)
            deviceId?.let {
                NotificationService(apiService).unregisterToken(it)
            }
            // 2. Invalida o token FCM localmente
            runCatching { FirebaseMessaging.getInstance().deleteToken() }
            // 3. Apaga os arquivos do cache de compartilhamento.
            runCatching {
                // Deletes only the direct children of cacheDir/shared; listFiles returns null for
                // a missing folder, and ?. makes that a no-op.
                context.cacheDir.resolve("shared").listFiles()?.forEach { it.delete() }
            }
            // 4. Logout no serviço de autenticação e limpeza da sessão na UI
            authService.logout()
            // UI state is cleared last, only after authService.logout has returned.
            session = null
            isAuthenticated = false
        }
    }

    // ── FCM ───────────────────────────────────────────────────────────────────

    private fun registerFcmToken() {
        // This outer try covers only synchronous errors while requesting the token. The token
        // itself arrives later in the listener, after this method has returned.
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("AuthViewModel", "FCM token fetch failed: ${task.exception?.message}")
                    return@addOnCompleteListener
                }
                val token = task.result ?: return@addOnCompleteListener
                // Only the first 8 characters of the token are logged.
                Log.d("AuthViewModel", "FCM-Token erhalten (${token.take(8)}…)")
                viewModelScope.launch {
                    try {
                        // Falls back to "unknown" when ANDROID_ID is null, so registration still
                        // sends a device id.
                        val deviceId = Settings.Secure.getString(
                            context.contentResolver,
                            Settings.Secure.ANDROID_ID
                        ) ?: "unknown"
                        // Builds a new NotificationService over the shared apiService; a failure
                        // is logged and not retried.
                        NotificationService(apiService).registerToken(token, deviceId)
                        Log.d("AuthViewModel", "FCM token registered on server")
                    } catch (e: Exception) {
                        Log.e("AuthViewModel", "FCM registration failed: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("AuthViewModel", "FCM setup failed: ${e.message}")
        }
    }

    fun completeOnboarding() {
        // The state changes at once while apply writes the flag in the background, and init reads
        // it back when the ViewModel is next created.
        hasCompletedOnboarding = true
        prefs.edit().putBoolean("has_completed_onboarding", true).apply()
    }

    /**
     * A getter rather than a stored field, so it resolves on each access and works even though it
     * is declared after init.
     */
    private val context: Application get() = getApplication()
}
