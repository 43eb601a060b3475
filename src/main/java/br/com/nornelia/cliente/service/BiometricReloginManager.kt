/*
 * Checks whether the device offers biometric authentication and shows a biometric re-login prompt,
 * turning its callback into a suspending Boolean. The companion's verfuegbareStufe probes
 * BIOMETRIC_STRONG, then BIOMETRIC_WEAK, through BiometricManager and logs each probed code with a
 * readable label. canAuthenticate and prompt both call it afresh, so each of them logs again.
 * prompt builds the dialog from string resources on the given activity, receives callbacks on its
 * main executor, and stays suspended until a success or an error resumes it.
 */
package br.com.nornelia.cliente.service

import android.content.Context
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import br.com.nornelia.cliente.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BiometricReloginManager(private val activity: FragmentActivity) {

    /**
     * True when either level reports BIOMETRIC_SUCCESS; for example, STRONG with nothing enrolled
     * but WEAK usable still gives true.
     */
    fun canAuthenticate(): Boolean = verfuegbareStufe(activity) != null

    suspend fun prompt(): Boolean = suspendCoroutine { fortsetzung ->
        // Vertraege: resume darf genau EIN Mal passieren.
        var beantwortet = false

        // Both callbacks are delivered on the activity's main thread.
        val executor = ContextCompat.getMainExecutor(activity)
        // Only success and error resume the coroutine; onAuthenticationFailed is not overridden,
        // so a rejected face or finger leaves the prompt open and the coroutine suspended. Both
        // resume paths check the flag first, because resuming a continuation a second time throws.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                if (!beantwortet) {
                    beantwortet = true
                    fortsetzung.resume(true)
                }
            }

            // Abbruch, Sperre, Hardwarefehler ... alles "false".
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                if (!beantwortet) {
                    beantwortet = true
                    fortsetzung.resume(false)
                }
            }
        }

        BiometricPrompt(activity, executor, callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.biometric_relogin_title))
                .setSubtitle(activity.getString(R.string.biometric_relogin_subtitle))
                .setNegativeButtonText(activity.getString(R.string.biometric_relogin_cancel))
                // Ohne nutzbare Stufe wird auf BIOMETRIC_WEAK zurueckgegriffen.
                .setAllowedAuthenticators(verfuegbareStufe(activity) ?: BIOMETRIC_WEAK)
                .build(),
        )
    }

    companion object {
        private const val TAG = "Biometrie"

        /**
         * Stärkste fuer dieses Geraet nutzbare Stufe: erst BIOMETRIC_STRONG,
         * dann BIOMETRIC_WEAK. null = keine Stufe nutzbar.
         *
         * Protokolliert die canAuthenticate()-Codes (ein Aufruf pro Stufe).
         */
        fun verfuegbareStufe(context: Context): Int? {
            val biometricManager = BiometricManager.from(context)
            for (stufe in intArrayOf(
                BIOMETRIC_STRONG,
                BIOMETRIC_WEAK,
            )) {
                val code = biometricManager.canAuthenticate(stufe)
                Log.i(TAG, "canAuthenticate(${bezeichnung(stufe)}) = $code ${deutung(code)}")
                // Stops at the first usable level: if STRONG yields BIOMETRIC_SUCCESS, WEAK is
                // never queried and only one line is logged; otherwise WEAK is tried and returned
                // on success.
                if (code == BiometricManager.BIOMETRIC_SUCCESS) return stufe
            }
            return null
        }

        private fun bezeichnung(stufe: Int): String =
            when (stufe) {
                BIOMETRIC_STRONG -> "STRONG"
                BIOMETRIC_WEAK -> "WEAK"
                else -> stufe.toString()
            }

        /**
         * Codes not listed here fall back to "(unbekannt)".
         */
        fun deutung(code: Int): String =
            when (code) {
                BiometricManager.BIOMETRIC_SUCCESS -> "(nutzbar)"
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "(nichts hinterlegt)"
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "(kein Sensor)"
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "(Sensor gerade nicht verfuegbar)"
                BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "(Sicherheitsupdate noetig)"
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "(Stufe nicht unterstuetzt)"
                BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "(Stufe nicht ermittelbar)"
                else -> "(unbekannt)"
            }
    }
}
