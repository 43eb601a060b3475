/*
 * Backs a settings screen with Compose state that the UI reads and the methods below update from
 * coroutines in viewModelScope. The profile is fetched through APIService and copied into editable
 * strings. Saving sends those strings back and then reloads the profile. Recovery-code,
 * password-change, biometric-relogin and account-deletion work all goes through services built on
 * one shared SecureStorage instance. The init block fills the session, the cache size and the
 * biometric flags from storage and the device, so these are set before any method is called.
 */
package br.com.nornelia.cliente.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.nornelia.cliente.R
import br.com.nornelia.cliente.config.AppConstants
import br.com.nornelia.cliente.model.AuthSession
import br.com.nornelia.cliente.model.UserProfile
import br.com.nornelia.cliente.service.APIException
import br.com.nornelia.cliente.service.APIService
import br.com.nornelia.cliente.service.AccountDeletionService
import br.com.nornelia.cliente.service.AuthService
import br.com.nornelia.cliente.service.BiometricReloginManager
import br.com.nornelia.cliente.service.DocumentCacheService
import br.com.nornelia.cliente.service.EmptyResponse
import br.com.nornelia.cliente.service.SecureStorage
import br.com.nornelia.cliente.util.appString
import br.com.nornelia.cliente.util.formatTelefoneProgressive
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    var session by mutableStateOf<AuthSession?>(null)
        private set
    var profile by mutableStateOf<UserProfile?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set
    var isEditing by mutableStateOf(false)
    var isSaving by mutableStateOf(false)
        private set
    var statusMessage by mutableStateOf<String?>(null)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    // Editable fields
    var editNome by mutableStateOf("")
    var editEmail by mutableStateOf("")
    var editTelefone by mutableStateOf("")
    var editCpf by mutableStateOf("")
    var editEndereco by mutableStateOf("")
    var editCidade by mutableStateOf("")
    var editEstado by mutableStateOf("")
    var editCep by mutableStateOf("")

    /**
     * Holds a display string made by updateCacheSize, not a byte count.
     */
    var cacheSize by mutableStateOf("0 B")
        private set

    var biometricAvailable by mutableStateOf(false)
        private set
    /**
     * Starts as true so that a missing stored preference means enabled; init then overwrites it
     * from storage.
     */
    var biometricReloginEnabled by mutableStateOf(true)
        private set

    fun toggleEditing() { isEditing = !isEditing }

    /**
     * isLoading is reset after the try/catch, so it goes back to false on both success and
     * failure. A failure shows a fixed message and drops the exception's text.
     */
    fun loadProfile() {
        viewModelScope.launch {
            isLoading = true
            try {
                val p = apiService.request("user_profile", "GET", responseType = UserProfile::class.java)
                profile = p
                editNome = p.nome
                editEmail = p.email
                // Null fields become empty strings so the edit fields never hold null; the phone
                // number is also run through formatTelefoneProgressive.
                editTelefone = formatTelefoneProgressive(p.telefone ?: "")
                editCpf = p.cpf ?: ""
                editEndereco = p.endereco ?: ""
                editCidade = p.cidade ?: ""
                editEstado = p.estado ?: ""
                editCep = p.cep ?: ""
            } catch (e: Exception) {
                errorMessage = getApplication<Application>().appString(R.string.settings_error_load_profile)
            }
            isLoading = false
        }
    }

    fun saveProfile() {
        viewModelScope.launch {
            isSaving = true
            errorMessage = null
            try {
                // Only these six fields are sent; editEmail and editCpf are filled by loadProfile
                // but are not part of this body.
                val body = mapOf(
                    "nome" to editNome,
                    "telefone" to editTelefone,
                    "endereco" to editEndereco,
                    "cidade" to editCidade,
                    "estado" to editEstado,
                    "cep" to editCep
                )
                apiService.request("user_profile_update", body = body, responseType = EmptyResponse::class.java)
                statusMessage = getApplication<Application>().appString(R.string.settings_profile_updated)
                isEditing = false
                // loadProfile starts its own coroutine, so isSaving turns false before the reload
                // finishes; isLoading covers the reload.
                loadProfile()
            } catch (e: Exception) {
                // Unlike loadProfile, the error string here carries the exception's localized
                // message.
                errorMessage = getApplication<Application>().appString(R.string.settings_error_save, e.localizedMessage)
            }
            isSaving = false
        }
    }

    // ── Recovery-Code ─────────────────────────────────────────────
    private val secureStorage = SecureStorage(application)
    private val apiService = APIService(secureStorage)
    private val authService = AuthService(apiService, secureStorage)

    /** null = Status unbekannt, true/false = bekannt. */
    var hasRecoveryCode by mutableStateOf<Boolean?>(null)
        private set
    var neuerRecoveryCode by mutableStateOf<String?>(null)
        private set
    var recoveryLaeuft by mutableStateOf(false)
        private set
    var recoveryFehler by mutableStateOf<String?>(null)
        private set

    /**
     * This sets only recoveryFehler and hasRecoveryCode, not recoveryLaeuft. An APIException's own
     * message is shown as is; any other exception gets a fixed resource string.
     */
    fun recoveryStatusLaden() {
        viewModelScope.launch {
            recoveryFehler = null
            try {
                hasRecoveryCode = authService.recoveryStatus().hasRecoveryCode
            } catch (e: APIException) {
                recoveryFehler = e.message
            } catch (e: Exception) {
                recoveryFehler = getApplication<Application>().appString(R.string.keybackup_error_status)
            }
        }
    }

    fun recoveryCodeErzeugen(aktuellesPasswort: String) {
        viewModelScope.launch {
            recoveryLaeuft = true
            recoveryFehler = null
            try {
                // The new code stays in neuerRecoveryCode until recoveryCodeVerwerfen clears it.
                // hasRecoveryCode becomes true only if this call returns without throwing.
                neuerRecoveryCode = authService.setupRecoveryCode(aktuellesPasswort)
                hasRecoveryCode = true
            } catch (e: APIException) {
                recoveryFehler = e.message
            } catch (e: Exception) {
                recoveryFehler = getApplication<Application>().appString(R.string.keybackup_error_generate)
            }
            recoveryLaeuft = false
        }
    }

    fun recoveryCodeVerwerfen() { neuerRecoveryCode = null }

    // ── Biometric relogin ──
    fun setBiometricRelogin(enabled: Boolean) {
        biometricReloginEnabled = enabled
        // Stored as the strings "true" or "false"; init reads this key back and treats anything
        // other than "false" as enabled.
        secureStorage.setString(AppConstants.KEY_BIOMETRIC_RELOGIN, if (enabled) "true" else "false")
    }

    // ── Documents cache ────────────────────────────────────────────
    val documentCacheService = DocumentCacheService(application)

    // ── Senha do próprio usuário ───────────────────────────────────
    var isChangingPassword by mutableStateOf(false)
        private set
    var passwordChangeError by mutableStateOf<String?>(null)
    /** Recovery-Code, den der Server nach der Passwortänderung zurückgibt. */
    var newRecoveryCodeAfterChange by mutableStateOf<String?>(null)

    fun changePassword(current: String, new: String) {
        viewModelScope.launch {
            isChangingPassword = true
            passwordChangeError = null
            try {
                // On success this replaces any earlier code. clearPasswordChangeState resets both
                // this field and passwordChangeError.
                newRecoveryCodeAfterChange = authService.changePassword(current, new)
            } catch (e: APIException) {
                passwordChangeError = e.message
            } catch (e: Exception) {
                // Throwable.localizedMessage is nullable, so passwordChangeError can remain null
                // after a failure.
                passwordChangeError = e.localizedMessage
            }
            isChangingPassword = false
        }
    }

    fun clearPasswordChangeState() {
        newRecoveryCodeAfterChange = null
        passwordChangeError = null
    }

    // ── Account deletion ───────────────────────
    val accountDeletionService: AccountDeletionService by lazy {
        AccountDeletionService(apiService, secureStorage)
    }

    /**
     * This block must come after secureStorage and documentCacheService, because Kotlin runs
     * initializers and init blocks in the order they appear.
     */
    init {
        session = secureStorage.getSession()
        updateCacheSize()
        // Biometrics count as available whenever verfuegbareStufe returns any non-null value.
        biometricAvailable = BiometricReloginManager.verfuegbareStufe(application) != null
        // A missing key counts as enabled, matching the property's default. Only the exact string
        // "false" turns relogin off.
        biometricReloginEnabled = secureStorage.getString(AppConstants.KEY_BIOMETRIC_RELOGIN) != "false"
    }

    fun clearCache() {
        // The size is read again right after clearing, so cacheSize shows the new value at once.
        documentCacheService.clearAll()
        updateCacheSize()
    }

    /** Reads the cache folder's size again, e.g. when Settings is shown after documents were opened. */
    fun updateCacheSize() {
        val bytes = documentCacheService.getCacheSize()
        // Sizes below 1 MB use integer division, so 1536 bytes shows as "1 KB". Larger sizes keep
        // one decimal: 3670016 bytes shows as "3.5 MB", or "3,5 MB" in locales that use a comma as
        // the decimal separator.
        cacheSize = when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        }
    }

    companion object {
        /**
         * The 27 Brazilian federative unit abbreviations, including DF.
         */
        val UF_LIST = listOf("AC","AL","AP","AM","BA","CE","DF","ES","GO","MA","MT","MS","MG","PA","PB","PR","PE","PI","RJ","RN","RS","RO","RR","SC","SP","SE","TO")
    }
}
