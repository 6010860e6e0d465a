/*
 * Unregisters the update lifecycle observer from its owner once the Compose disposable effect is
 * disposed, ending its lifecycle callbacks.
 */
package com.example.testemultiplo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class UpdateObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val updateObserver: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(updateObserver)
    }
}
