/*
 * Clears the keep-screen-on window flag when its Compose disposable effect is disposed.
 */
package com.example.testemultiplo

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window makes this a no-op.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
