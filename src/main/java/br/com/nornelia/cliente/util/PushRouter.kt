package br.com.nornelia.cliente.util

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Befördert den Tap auf eine Push-Benachrichtigung in die laufende App. [offer] liest aus dem
 * Intent den Typ und die Dokument-ID, mit toleranter Zahl-Prüfung.
 */
object PushRouter {
    const val EXTRA_TYPE = "type"
    const val EXTRA_DOC_ID = "doc_id"

    private val _pending = MutableStateFlow<Int?>(null)
    val pending: StateFlow<Int?> = _pending.asStateFlow()

    /**
     * Push-Tap von einer Anforderungs-Benachrichtigung. Flag, kein Wert – [anforderungErledigt]
     * setzt es zurück.
     */
    private val _anforderung = MutableStateFlow(false)
    val anforderung: StateFlow<Boolean> = _anforderung.asStateFlow()

    fun anforderungErledigt() {
        _anforderung.value = false
    }

    /** Liest einen Push-Tap aus einem Intent (null → ignoriert). */
    fun offer(intent: Intent?) {
        if (intent == null) return
        // A request tap returns early, so a doc_id carried in the same intent is not routed.
        if (intent.getStringExtra(EXTRA_TYPE) == "anforderung") {
            _anforderung.value = true
            // With the type removed, offering the same Intent object again does not raise the flag
            // a second time.
            intent.removeExtra(EXTRA_TYPE)
            return
        }
        val id = dokumentId(intent.getStringExtra(EXTRA_TYPE), intent.getStringExtra(EXTRA_DOC_ID))
        if (id != null) {
            // StateFlow keeps only the latest id, and an id equal to the one already pending emits
            // nothing new.
            _pending.value = id
            intent.removeExtra(EXTRA_DOC_ID)
        }
    }

    /** Verbraucht das anstehende Ziel (einmalig). */
    fun consume(): Int? {
        val id = _pending.value
        _pending.value = null
        return id
    }

    /**
     * Reine Zielableitung. Nur ein klarer positiver Dokumentenbezug zählt; `doc_deleted`, leere,
     * nichtnumerische, null oder ≤ 0 ergeben null.
     */
    fun dokumentId(type: String?, docId: String?): Int? {
        if (type == "doc_deleted") return null
        // Example: " 17 " gives 17, while "0", "-3" or a number beyond Int range gives null.
        return docId?.trim()?.toIntOrNull()?.takeIf { it > 0 }
    }
}
