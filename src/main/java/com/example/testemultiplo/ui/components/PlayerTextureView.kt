/*
 * Hosts a media3 PlayerView in Compose and turns remote-control keys into player actions. The
 * factory inflates the view once and hands it to PlayerManager. Each recomposition runs update,
 * which re-attaches the player if it was cleared, sets focus for the lock, drawer and
 * focus-disabled flags, reapplies the scaling mode and installs a new key listener that captures
 * the current flags. Holding left or right runs an accelerating seek coroutine stored in
 * seekingJob. The matching key-up, or any switch into the locked or unfocused state, cancels it
 * and clears PlayerManager.isSeeking.
 */
package com.example.testemultiplo.ui.components

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.ViewGroup

import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView

import com.example.testemultiplo.R
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.util.DebugLog

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the key handlers below call the callbacks. Whether each one runs is decided by
 * isTouchLocked, isRemoteLocked, isDrawerOpen and isFocusDisabled as they stood at the last
 * recomposition.
 */
@Composable
fun PlayerTextureView(
    playerManager: PlayerManager,
    isTouchLocked: Boolean,
    isRemoteLocked: Boolean,
    isDrawerOpen: Boolean,
    selectedIndex: Int,
    availableStreams: List<StreamSource>,
    onDrawerToggle: () -> Unit,
    onStreamSelected: (Int) -> Unit,
    onDrawerDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit = {},
    onSeekForward: (Long) -> Unit = {},
    onSeekBackward: (Long) -> Unit = {},
    onShowControls: () -> Unit = {},
    onDownPressed: () -> Unit = {},
    isFocusDisabled: Boolean = false
) {
    val coroutineScope = rememberCoroutineScope()
    // Holds the one running seek loop, or null when idle. It is Compose state, so listeners built
    // by earlier updates still read the current job.
    var seekingJob by remember { mutableStateOf<Job?>(null) }
    
    // Read during composition so that update can reapply it every time it runs.
    val scalingMode = playerManager.currentScalingMode
    val videoRatio = playerManager.currentVideoRatio

    // The factory runs only once per view, so its focus settings use isFocusDisabled as it was at
    // creation. update then reapplies focus on later recompositions.
    AndroidView(
        factory = { ctx ->
            DebugLog.d("PLAYER_VIEW", "FACTORY: Creating PlayerView")
            val view = LayoutInflater.from(ctx).inflate(R.layout.player_view_surface, null) as PlayerView
            view.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            // Sobe o SurfaceView para cima da View
            val childSurface = view.getChildAt(0)
            if (childSurface is SurfaceView) {
                // A media-overlay surface sits above other surfaces in the same window but still
                // behind the window's own views.
                childSurface.setZOrderMediaOverlay(true)
            }

            playerManager.attachPlayerView(view)
            view.keepScreenOn = true
            view.isFocusable = !isFocusDisabled
            view.isFocusableInTouchMode = !isFocusDisabled
            view.descendantFocusability = if (isFocusDisabled) {
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            } else {
                ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
            if (!isFocusDisabled) {
                // Asks for initial focus so D-pad keys reach the key listener without first
                // navigating to the player.
                view.requestFocus()
            }
            view
        },
        modifier = modifier,
        onRelease = { view ->
            DebugLog.d("PLAYER_VIEW", "RELEASE: PlayerView")
            playerManager.detachPlayerView(view)
            view.player = null
        },
        update = { view ->
            DebugLog.d("PLAYER_VIEW", "UPDATE: PlayerView (player=${view.player != null})")
            if (view.player == null) {
                // The player is cleared in onRelease, and possibly elsewhere, so it is attached
                // again whenever update finds none.
                playerManager.attachPlayerView(view)
            }
            
            // Recuperação de foco do Android TV
            if (!isRemoteLocked && !isDrawerOpen && !isFocusDisabled) {
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                view.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                // Posting waits until the current layout and focus pass is done, since asking for
                // focus during update may not stick.
                view.post {
                    if (view.isAttachedToWindow && !view.hasFocus()) {
                        view.requestFocus()
                    }
                    // Nova tentativa após um delay curto
                    view.postDelayed({
                        // isFocusable is checked again because an update within the 120 ms may
                        // have turned focus off. Without that check, this late retry would take
                        // focus back.
                        if (view.isAttachedToWindow && view.isFocusable && !view.hasFocus()) {
                            view.requestFocus()
                        }
                    }, 120)
                }
            } else {
                // Blocking descendants and clearing focus keeps D-pad input away from the player
                // while it is locked, the drawer is open or focus is disabled. A running seek stops
                // here, since the key-up that would stop it no longer reaches this view.
                seekingJob?.cancel()
                seekingJob = null
                playerManager.isSeeking = false
                view.isFocusable = false
                view.isFocusableInTouchMode = false
                view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                view.findFocus()?.clearFocus()
                view.clearFocus()
            }
            
            // Força o modo de escala novamente em cada update
            playerManager.applyScalingToView(view, scalingMode)

            // Suporte a TV Remote
            if (isFocusDisabled) {
                // In this mode the only keys handled are center and enter on key-down, which call
                // onSelect. All other keys return false and pass through unhandled.
                view.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                        onSelect()
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }
            } else {
                view.setOnKeyListener { v, keyCode, event ->
                    when {
                        // Returning false leaves the event unconsumed, so other handlers get the
                        // keys while the remote is locked or the drawer is open.
                        isRemoteLocked || isDrawerOpen -> false
                        event.action == KeyEvent.ACTION_DOWN -> when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                                // When touch is locked, center opens or closes the drawer instead
                                // of selecting and showing controls.
                                if (isTouchLocked) {
                                    onDrawerToggle()
                                } else {
                                    onSelect()
                                    onShowControls()
                                }
                                true
                            }
                            KeyEvent.KEYCODE_DPAD_UP -> {
                                onShowControls()
                                true
                            }
                            KeyEvent.KEYCODE_I,
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                onDownPressed()
                                true
                            }
                            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                // A key-down that arrives while a job is already running returns
                                // false. That includes auto-repeat from a held key, so one hold
                                // starts exactly one loop.
                                if (!isTouchLocked && seekingJob == null) {
                                    playerManager.isSeeking = true
                                    // The loop seeks once, then waits 500 ms, and runs until it is
                                    // cancelled. The step widens after 4, 8, 12 and 16 seeks.
                                    // Example: the seeks at 0, 0.5, 1.0 and 1.5 s each move 10 s,
                                    // 40 s in total. From 2.0 s each seek moves 30 s, from 4.0 s
                                    // 60 s, from 6.0 s 5 min, and from 8.0 s onward 10 min.
                                    seekingJob = coroutineScope.launch {
                                        var seekStepMs = 10000L
                                        var repeatCount = 0
                                        while (true) {
                                            onSeekForward(seekStepMs)
                                            onShowControls()
                                            delay(500)
                                            repeatCount++
                                            if (repeatCount == 4) seekStepMs = 30000L
                                            if (repeatCount == 8) seekStepMs = 60000L
                                            // The largest step, 10 min, stays in place for as long
                                            // as the key is held.
                                            if (repeatCount == 12) seekStepMs = 300000L // 5 mins
                                            if (repeatCount == 16) seekStepMs = 600000L // 10 mins
                                        }
                                    }
                                    true
                                } else false
                            }
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                if (!isTouchLocked && seekingJob == null) {
                                    playerManager.isSeeking = true
                                    // Same acceleration schedule as the forward loop, but it calls
                                    // onSeekBackward.
                                    seekingJob = coroutineScope.launch {
                                        var seekStepMs = 10000L
                                        var repeatCount = 0
                                        while (true) {
                                            onSeekBackward(seekStepMs)
                                            onShowControls()
                                            delay(500)
                                            repeatCount++
                                            if (repeatCount == 4) seekStepMs = 30000L
                                            if (repeatCount == 8) seekStepMs = 60000L
                                            if (repeatCount == 12) seekStepMs = 300000L
                                            if (repeatCount == 16) seekStepMs = 600000L
                                        }
                                    }
                                    true
                                } else false
                            }
                            else -> false
                        }
                        // A release of either left or right stops whichever seek is running, even
                        // if it was started by the other key.
                        event.action == KeyEvent.ACTION_UP -> when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT -> {
                                // The flag is cleared before the job is cancelled, and seekingJob
                                // is reset to null so the next key-down can start a new loop.
                                playerManager.isSeeking = false
                                seekingJob?.cancel()
                                seekingJob = null
                                true
                            }
                            else -> false
                        }
                        else -> false
                    }
                }
            }
        }
    )
}
