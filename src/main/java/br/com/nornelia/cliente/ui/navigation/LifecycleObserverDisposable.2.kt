package br.com.nornelia.cliente.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Detaches the lifecycle observer when the effect leaves the composition. */
class LifecycleObserverDisposable(
    private val mainLifecycle: LifecycleOwner,
    private val beobachter: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Must remove the same observer instance that was added, or it keeps receiving events
        // after disposal.
        mainLifecycle.lifecycle.removeObserver(beobachter)
    }
}
