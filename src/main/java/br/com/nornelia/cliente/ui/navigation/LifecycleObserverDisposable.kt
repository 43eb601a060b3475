package br.com.nornelia.cliente.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Entfernt den LifecycleEventObserver beim Verlassen des DisposableEffect wieder.
 * Detaches the lifecycle observer when the effect leaves the composition.
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing the observer here stops the lifecycle from keeping it after the effect leaves
     * composition.
     */
    override fun dispose() {
        // Must remove the same observer instance that was added, or it keeps receiving events
        // after disposal.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
