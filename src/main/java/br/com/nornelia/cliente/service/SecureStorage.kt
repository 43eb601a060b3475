/*
 * Stores strings, and an AuthSession serialized as JSON by Gson, in EncryptedSharedPreferences
 * protected by a master key built from the given context. The session helpers work through the
 * string accessors. Writes use apply, so they return before the data reaches disk. clearSession
 * removes five fixed keys, while clearAll empties the whole preferences file.
 */
package br.com.nornelia.cliente.service

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import br.com.nornelia.cliente.config.AppConstants
import br.com.nornelia.cliente.model.AuthSession

import com.google.gson.Gson

class SecureStorage(context: Context) {
    private val gson = Gson()

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with SIV, so the same name always finds its entry;
     * values use GCM.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        AppConstants.PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun getString(key: String): String? {
        return prefs.getString(key, null)
    }

    fun setString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun removeString(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun getSession(): AuthSession? {
        // A missing key returns null before any parsing is attempted.
        val json = getString(AppConstants.KEY_SESSION) ?: return null
        return try {
            gson.fromJson(json, AuthSession::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun setSession(session: AuthSession) {
        val json = gson.toJson(session)
        setString(AppConstants.KEY_SESSION, json)
    }

    fun clearSession() {
        removeString(AppConstants.KEY_SESSION)
        removeString(AppConstants.KEY_JWT)
        removeString(AppConstants.KEY_E2E_ACCESS_TOKEN)
        removeString(AppConstants.KEY_REFRESH_TOKEN)
        removeString(AppConstants.KEY_API_KEY)
    }

    fun clearAll() {
        // This also removes entries that clearSession leaves in place.
        prefs.edit().clear().apply()
    }
}
