/*
 * Detaches a lifecycle observer from its owner when the DisposableEffect that returned this result
 * is disposed.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val pendLifecycle: LifecycleOwner,
    private val beobachter: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the observer keeps receiving events after the effect ends.
        pendLifecycle.lifecycle.removeObserver(beobachter)
    }
}
