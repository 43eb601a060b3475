/*
 * Wraps a lifecycle observer so a Compose disposable effect can return it; disposing detaches the
 * observer from its owner, ending further event callbacks.
 */
package br.com.nornelia.cliente.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Räumt den RESUMED-Observer sauber ab. */
class GuiasObserverDisposable(
    private val guiasLifecycle: LifecycleOwner,
    private val beobachter: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        guiasLifecycle.lifecycle.removeObserver(beobachter)
    }
}
