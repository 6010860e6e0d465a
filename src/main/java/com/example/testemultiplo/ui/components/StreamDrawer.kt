/*
 * Shows a side panel listing the available streams over a full-screen layer that takes taps and
 * D-pad keys. The caller owns the selected index, and the drawer only reports new indices through
 * onStreamSelected. The drawer asks for focus when it appears so its key handler gets events. Up
 * and Down move the selection, and confirm selects and dismisses. A tap outside the panel
 * dismisses the drawer. The open time and a key-release flag together ignore the confirm press
 * that opened the drawer.
 */
package com.example.testemultiplo.ui.components

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.example.testemultiplo.data.model.StreamSource

/**
 * The highlight changes only when the caller passes a new selectedStreamIndex; the drawer never
 * changes it locally.
 */
@Composable
fun StreamDrawer(
    availableStreams: List<StreamSource>,
    selectedStreamIndex: Int,
    onStreamSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val drawerFocusRequester = remember { FocusRequester() }
    // Read once when the drawer enters composition; elapsedRealtime is monotonic, so wall-clock
    // changes do not distort the grace period.
    val openedAt = remember { SystemClock.elapsedRealtime() }
    // Starts false and becomes true at the first confirm key-up, then stays true while the drawer
    // is shown.
    val confirmKeyReleasedAfterOpen = remember { mutableStateOf(false) }

    // Runs once on entry; without focus the onKeyEvent handler below would receive no keys.
    LaunchedEffect(Unit) {
        drawerFocusRequester.requestFocus()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Taps anywhere outside the panel reach this detector, because the panel uses its
                // own detector for taps inside it.
                detectTapGestures(
                    onTap = {
                        onDismiss()
                    }
                )
            }
            .focusRequester(drawerFocusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                val native = keyEvent.nativeKeyEvent
                val isConfirmKey = native.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || native.keyCode == KeyEvent.KEYCODE_ENTER
                val elapsedAfterOpen = SystemClock.elapsedRealtime() - openedAt

                // Consume confirm key-up events and remember that the key was released after opening.
                if (isConfirmKey && native.action == KeyEvent.ACTION_UP) {
                    confirmKeyReleasedAfterOpen.value = true
                    return@onKeyEvent true
                }

                // Only key-down events are handled below.
                if (native.action != KeyEvent.ACTION_DOWN) {
                    return@onKeyEvent false
                }

                // Swallow confirm presses still held from the opening click, and repeated confirm presses.
                if (isConfirmKey) {
                    val isInitialClickPhase = !confirmKeyReleasedAfterOpen.value
                    // At 400 ms, with the key not yet released and repeatCount 0, the press is
                    // swallowed; at 1,200 ms it passes and selects. After a release, a new press
                    // passes at any time. Any press with repeatCount above 0 is swallowed.
                    if ((isInitialClickPhase && (elapsedAfterOpen < 1_000L || native.repeatCount > 0)) ||
                        native.repeatCount > 0
                    ) {
                        return@onKeyEvent true
                    }
                }

                var handled = false
                when (native.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // At the first item, Up stays unhandled, so the event goes on to parent
                        // handlers.
                        if (selectedStreamIndex > 0) {
                            onStreamSelected(selectedStreamIndex - 1)
                            handled = true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // With 3 streams, index 2 is last, so Down does nothing there. With an
                        // empty list the bound is -1 and this branch never runs.
                        if (selectedStreamIndex < availableStreams.size - 1) {
                            onStreamSelected(selectedStreamIndex + 1)
                            handled = true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // Reports the selection before dismissing, so the caller gets the final
                        // index first. With an empty list it does nothing.
                        if (selectedStreamIndex < availableStreams.size) {
                            onStreamSelected(selectedStreamIndex)
                            onDismiss()
                            handled = true
                        }
                    }
                }
                // Returning false lets unhandled keys, such as Left or Back, reach outer handlers.
                handled
            },
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(300.dp)
                .background(Color.Black.copy(alpha = 0.9f))
                .padding(16.dp)
                .pointerInput(Unit) {
                    detectTapGestures(
                        onTap = {
                            // Prevent clicks on the drawer panel from bubbling to the full-screen dismiss area.
                        }
                    )
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Opções de Transmissão",
                modifier = Modifier.padding(bottom = 16.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )

            // Items are labelled only by position, and the stream data itself is not read. A click
            // selects an item but, unlike the confirm key, does not dismiss the drawer.
            availableStreams.forEachIndexed { index, _ ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (index == selectedStreamIndex) 
                                Color(0xFFE50914) 
                            else 
                                Color.DarkGray
                        )
                        .padding(12.dp)
                        .clickable { onStreamSelected(index) },
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "Opção ${index + 1}",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                // Vertical padding of 8 dp on each side leaves a 16 dp gap after every item,
                // including the last one.
                Spacer(modifier = Modifier.padding(vertical = 8.dp))
            }
        }
    }
}
