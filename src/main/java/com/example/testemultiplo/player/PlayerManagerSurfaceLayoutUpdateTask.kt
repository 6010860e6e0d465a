package com.example.testemultiplo.player

import android.view.View
import androidx.media3.ui.PlayerView

class PlayerManagerSurfaceLayoutUpdateTask(
    private val generation: Int,
    private val manager: PlayerManager,
    private val playerView: PlayerView,
    private val mode: PlayerManager.ScalingMode,
    private val targetView: View,
    private val ratio: Float?,
    private val width: Int,
    private val height: Int,
) : Runnable {
    override fun run() {
        manager.applySurfaceLayoutUpdate(generation, playerView, mode, targetView, ratio, width, height)
    }
}
