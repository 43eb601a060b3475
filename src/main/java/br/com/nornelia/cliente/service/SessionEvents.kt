/*
 * Broadcasts session-expiry signals to collectors, with no replay.
 */
package br.com.nornelia.cliente.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object SessionEvents {
    private val _expired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val expired: SharedFlow<Unit> = _expired.asSharedFlow()

    fun notifyExpired() {
        // A signal sent while nobody is collecting is lost.
        _expired.tryEmit(Unit)
    }
}
