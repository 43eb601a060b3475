/*
 * Gathers shared constants: storage key names, the preferences file name, app name, upload limit,
 * page size, and the allowed file extensions (lowercase, no leading dot).
 */
package br.com.nornelia.cliente.config

object AppConstants {
    /**
     * Key strings for stored credentials and session values; changing one changes which stored
     * entry it addresses.
     */
    const val KEY_API_KEY = "api_key"
    const val KEY_JWT = "jwt"
    const val KEY_REFRESH_TOKEN = "refresh_token"
    const val KEY_SESSION = "auth_session"
    const val KEY_E2E_ACCESS_TOKEN = "e2e_access_token"
    const val KEY_AUTH_EMAIL = "auth_email"
    const val KEY_AUTH_VERIFIER = "auth_verifier_biometric"
    const val KEY_BIOMETRIC_RELOGIN = "biometric_relogin_enabled"
    
    const val PREFS_NAME = "nornelia_prefs"
    
    const val KEY_ZUGANG_HINTERLEGT = "zugang_im_passwortmanager"
    
    const val APP_NAME = "NorneLia"
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes, well within Int range.
     */
    const val MAX_UPLOAD_SIZE = 25 * 1024 * 1024  // 25 MB
    const val PAGE_SIZE = 20
    
    // Erlaubte Dateitypen
    val SUPPORTED_FILE_TYPES = listOf(
        "pdf", "jpg", "jpeg", "png", "heic", "heif", "webp",
        "gif", "tif", "tiff", "xml", "doc", "docx", "odt",
        "rtf", "xls", "xlsx", "ods", "txt", "csv", "ofx", "zip"
    )
}
