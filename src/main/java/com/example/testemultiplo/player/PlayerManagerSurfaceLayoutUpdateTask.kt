/*
 * Runnable that carries one surface layout request (generation, view, scaling mode, surface,
 * detected ratio and size) and, when run, passes exactly these values to
 * PlayerManager.applySurfaceLayoutUpdate.
 */
package com.example.testemultiplo.player

import android.view.View
import androidx.media3.ui.PlayerView

class PlayerManagerSurfaceLayoutUpdateTask(
    private val generation: Int,
    private val playerManager: PlayerManager,
    private val playerView: PlayerView,
    private val mode: PlayerManager.ScalingMode,
    private val videoSurfaceView: View,
    private val detectedVideoRatio: Float?,
    private val layoutWidth: Int,
    private val layoutHeight: Int,
) : Runnable {
    override fun run() {
        playerManager.applySurfaceLayoutUpdate(generation, playerView, mode, videoSurfaceView, detectedVideoRatio, layoutWidth, layoutHeight)
    }
}
