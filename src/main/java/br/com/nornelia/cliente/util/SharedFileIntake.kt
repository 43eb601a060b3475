package br.com.nornelia.cliente.util

import android.content.Intent
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Nimmt Dateien entgegen, die eine andere App per Android-Share-Sheet ("Teilen mit …")
 * geschickt hat (SEND / SEND_MULTIPLE mit EXTRA_STREAM), und hält die URIs vor, bis sie
 * abgeholt werden.
 */
object SharedFileIntake {
    private val _pending = MutableStateFlow<List<Uri>>(emptyList())

    /** Wartende URIs geteilter Dateien (leer, wenn keine). */
    val pending: StateFlow<List<Uri>> = _pending.asStateFlow()

    /** Nimmt den eingehenden Intent auf, wenn er geteilte Datei(en) trägt. Sonst nichts. */
    fun offer(intent: Intent?) {
        if (intent == null) return
        // A non-empty result replaces the waiting list rather than adding to it.
        val uris = extractUris(intent)
        // Leere Funde verwerfen eine bereits wartende Freigabe nicht.
        if (uris.isNotEmpty()) _pending.value = uris
    }

    /** Entnimmt die wartenden Uris einmalig. */
    fun consume(): List<Uri> {
        // Reading then emptying hands the list out once, and a second call returns an empty list.
        val uris = _pending.value
        _pending.value = emptyList()
        return uris
    }

    /** Verwirft eine wartende Freigabe ohne Auswertung. */
    fun clear() {
        _pending.value = emptyList()
    }

    /**
     * Any other action yields nothing, and so does SEND without a stream extra.
     */
    private fun extractUris(intent: Intent): List<Uri> = when (intent.action) {
        Intent.ACTION_SEND ->
            listOfNotNull(getParcelableExtraCompat(intent, Intent.EXTRA_STREAM))
        Intent.ACTION_SEND_MULTIPLE ->
            getParcelableArrayListExtraCompat(intent, Intent.EXTRA_STREAM)
        else -> emptyList()
    }

    /**
     * API 33 added the typed getter, and older versions only offer the untyped one, hence the
     * cast.
     */
    private fun getParcelableExtraCompat(intent: Intent, name: String): Uri? =
        if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(name, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(name) as Uri?
        }

    private fun getParcelableArrayListExtraCompat(intent: Intent, name: String): List<Uri> =
        if (Build.VERSION.SDK_INT >= 33) {
            // orEmpty turns a missing list extra into an empty list, so callers never see null.
            intent.getParcelableArrayListExtra(name, Uri::class.java).orEmpty()
        } else {
            @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(name).orEmpty()
        }
}
