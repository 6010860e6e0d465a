/*
 * Runs on the player manager's main handler and reposts itself every delayMs until the player
 * reports a video size that is positive in both width and height. It then stores that size and its
 * aspect ratio on the manager and reapplies the current scaling mode to the attached view, if
 * there is one. The shared attempt counter survives across reposts. A run whose generation no
 * longer matches the manager's mediaGeneration stops at once and does not repost.
 */
package com.example.testemultiplo.player

import com.example.testemultiplo.util.DebugLog

import java.util.concurrent.atomic.AtomicReference

// Polls the player until it reports a non-zero video size, retrying up to maxAttempts times.
class PlayerManagerVideoSizeCaptureRunnable internal constructor(
    private val generation: Int,
    private val playerManager: PlayerManager,
    private val attempt: AtomicReference<Int?>,
    private val maxAttempts: Int,
    private val delayMs: Long,
) : Runnable {
    override fun run() {
        // A newer media item changes mediaGeneration, so a stale chain ends here without counting
        // an attempt.
        if (generation != playerManager.mediaGeneration) return
        val attemptCount = (attempt.get() ?: 0) + 1
        attempt.set(attemptCount)
        val size = playerManager.player.videoSize
        if (size.width > 0 && size.height > 0) {
            DebugLog.d(
                "PLAYER",
                "scheduleVideoSizeCapture: captured on attempt $attemptCount: ${size.width}x${size.height}",
            )
            playerManager.lastReportedVideoSize = size
            // Keeps the previous ratio when videoAspectRatio returns null.
            playerManager.currentVideoRatio =
                playerManager.videoAspectRatio(size) ?: playerManager.currentVideoRatio
            val view = playerManager.attachedPlayerView ?: return
            playerManager.applyScalingToView(view, playerManager.currentScalingMode)
        } else if (attemptCount < maxAttempts) {
            // With maxAttempts 5, attempts 1 to 4 repost, and attempt 5 logs and stops.
            playerManager.mainHandler.postDelayed(this, delayMs)
        } else {
            DebugLog.w(
                "PLAYER",
                "scheduleVideoSizeCapture: exhausted $maxAttempts attempts, player.videoSize still 0x0",
            )
        }
    }
}
