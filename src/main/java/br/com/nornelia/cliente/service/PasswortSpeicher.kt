/*
 * Stores and retrieves email and password pairs through the Android system password manager,
 * creating a new CredentialManager bound to the given Activity on every call. Saving and fetching
 * are independent suspend functions that may show system UI. Their outcome reaches the caller only
 * as a Boolean or a nullable pair plus an info log line.
 */
package br.com.nornelia.cliente.service

import android.app.Activity
import android.util.Log
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException

/**
 * Anbindung an den Passwortmanager des Android-Systems über den CredentialManager.
 * Jeder Fehler wird abgefangen und als Rückgabewert gemeldet.
 */
object PasswortSpeicher {
    private const val TAG = "PasswortSpeicher"

    /** Bietet das Speichern an. true = hinterlegt, false = abgelehnt oder nicht möglich. */
    suspend fun anbieten(activity: Activity, email: String, passwort: String): Boolean {
        // Blank input returns false before any system dialog appears, so an empty password field
        // never triggers a save prompt.
        if (email.isBlank() || passwort.isBlank()) return false
        return try {
            val manager = CredentialManager.create(activity)
            val request = CreatePasswordRequest(id = email, password = passwort)
            manager.createCredential(activity, request)
            Log.i(TAG, "Zugangsdaten im Passwortmanager hinterlegt.")
            true
        } catch (e: CreateCredentialCancellationException) {
            Log.i(TAG, "Nutzer hat das Speichern abgelehnt.")
            false
        } catch (e: Exception) {
            Log.i(TAG, "Speichern nicht moeglich: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /**
     * Fragt nach hinterlegten Zugangsdaten. Liefert (email, passwort), wenn der Nutzer
     * eine Auswahl trifft, sonst null.
     */
    suspend fun holen(activity: Activity): Pair<String, String>? {
        return try {
            val manager = CredentialManager.create(activity)
            val request = GetCredentialRequest(listOf(GetPasswordOption()))
            val antwort = manager.getCredential(activity, request)
            // A credential that is not a PasswordCredential returns null through the elvis return,
            // without reaching the catch blocks.
            val zugang = antwort.credential as? PasswordCredential ?: return null
            zugang.id to zugang.password
        } catch (e: NoCredentialException) {
            Log.i(TAG, "Nichts hinterlegt.")
            null
        } catch (e: GetCredentialCancellationException) {
            Log.i(TAG, "Nutzer hat die Auswahl abgebrochen.")
            null
        } catch (e: Exception) {
            Log.i(TAG, "Abruf nicht moeglich: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
