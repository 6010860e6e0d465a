/*
 * Drives one ExoPlayer through a list of stream sources and fits its video into an attached
 * PlayerView. play and playWithFallback bump mediaGeneration, reset per-source state, arm a
 * timeout and load the source through OkHttp with merged headers. Player errors, load exceptions
 * and the timeout all go to handleSourceFailure, which moves to the next source, restarts the list
 * a limited number of times, waits while source discovery is still open, or ends in a single final
 * error. Video sizes from listener callbacks set currentVideoRatio, and the scaling code then
 * sizes the attached view's surface in tasks posted to the view that check generation and
 * attachment first. Quality and audio choices are track selection overrides, and
 * Compose-observable fields expose buffering, first-frame, error, ratio, track and scaling state.
 */
package com.example.testemultiplo.player

import android.content.Context
import android.graphics.Matrix
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.testemultiplo.R
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.data.utils.HeaderBuilder
import com.example.testemultiplo.player.effects.SharpenEffect
import com.example.testemultiplo.util.DebugLog
import java.util.LinkedList
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import okhttp3.OkHttpClient

/**
 * Opting in is needed because the class uses Media3 APIs marked with UnstableApi, such as the
 * OkHttp data source and the HLS and DASH source factories.
 */
@OptIn(UnstableApi::class)
class PlayerManager(private val context: Context) {

    /**
     * Posts the playback timeout, the late video-size re-checks and pending quality changes.
     * release removes every callback and message queued on it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "PLAYER"
        // Held in the companion object, so every instance shares one client. Per-source headers
        // are applied through the data source factory, not the client.
        private val httpClient = OkHttpClient()
        // Used only when the source's own headers carry no User-Agent entry.
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/137.0.0.0 Mobile Safari/537.36"
        // Largest gap between the video ratio and the view ratio that still counts as a match in
        // ZOOM. Example: video 1.7778 in a 1920x1080 view (1.7778) gives a gap of 0, which is at
        // most 0.03, so the extra zoom is used.
        private const val MATCHING_RATIO_TOLERANCE = 0.03f
        // Uniform scale for the TextureView matrix in ZOOM when the source already matches the
        // view, so cropping still zooms in visibly.
        private const val LETTERBOX_ZOOM_SCALE = 1.35f
        // Starting value of currentVideoRatio, used before any video dimensions are known.
        private const val DEFAULT_ASPECT_RATIO = 16f / 9f
    }

    /**
     * Observable buffering flag. It is cleared on READY, IDLE, errors and final error, and the
     * seek setter suppresses it while isSeeking is true.
     */
    var isBuffering by mutableStateOf(false)
        private set

    /**
     * Observable copy of renderedFirstFrame for the UI. The listener itself checks the plain
     * field.
     */
    var hasRenderedFirstFrame by mutableStateOf(false)
        private set

    /**
     * True from play() until a valid video size or first frame arrives. While true,
     * shouldTrustPlayerVideoSize ignores player.videoSize unless the player is READY or a frame
     * has rendered.
     */
    private var isTransitioning = false
    /**
     * Set to true only by finishWithFinalError, which returns early when it is already true, so
     * onFailed fires at most once until something resets it.
     */
    var isFinalError by mutableStateOf(false)
        internal set

    /**
     * Extra full passes over the stream list after the last source fails. Example with 3 sources
     * starting at 0: indexes 0,1,2, then two more passes of 0,1,2, for 9 loads before discovery
     * waiting or the final error.
     */
    private val maxFallbackAttempts = 2

    var currentPlayToken: String? = null
    /**
     * Incremented once per play(). Delayed and posted tasks capture it and do nothing if it has
     * moved on, so work for an old source never touches a new one.
     */
    internal var mediaGeneration = 0

    /**
     * Ordered fallback list. play() on its own leaves it untouched, so a later failure still walks
     * the list set by playWithFallback or addSources.
     */
    private var currentStreamList: List<StreamSource>? = null
    private var currentStreamIndex = 0
    private var fallbackAttemptCount = 0
    /**
     * Plain once-per-source guard for onRenderedFirstFrame and the timeout.
     * markWaitingForFirstFrame clears it on play and on quality reloads.
     */
    private var renderedFirstFrame = false
    /**
     * True means no discovery is pending, so exhausting the list is final. beginSourceDiscovery
     * sets it to false.
     */
    private var sourceDiscoveryComplete = true
    /**
     * Set when all known sources failed while discovery was still open. addSources resumes
     * playback from it, and completeSourceDiscovery turns it into the final error.
     */
    private var waitingForDiscoveredSource = false
    /**
     * Holds only sizes with positive width and height, and it is cleared on play() and when the
     * player reports 0x0. It is the first source consulted by currentVideoAspectRatioOrNull.
     */
    internal var lastReportedVideoSize: VideoSize? = null

    /**
     * The three callbacks are replaced on each play(). Fallback steps pass the current ones back
     * in, so they survive across sources in one sequence.
     */
    private var onSourceFailed: (() -> Unit)? = null
    private var onSourceSuccess: (() -> Unit)? = null
    private var onFallbackAttempt: (() -> Unit)? = null
    var onPlaybackEnded: (() -> Unit)? = null

    /**
     * Kept so cancelPendingPlaybackChecks can remove the pending timeout before a new source
     * starts.
     */
    private var playbackTimeoutRunnable: Runnable? = null
    private var videoSizeCaptureRunnable: Runnable? = null

    /**
     * Passed to the player builder, so its estimate reflects the player's own downloads. Both
     * speed getters read it.
     */
    private val bandwidthMeter: BandwidthMeter =
        DefaultBandwidthMeter.Builder(context).build()
    /**
     * Assigned in init before the player is built, because the builder takes it.
     */
    private val trackSelector: DefaultTrackSelector

    val player: ExoPlayer

    // -------- STATE -------- //

    var currentVideoRatio by mutableFloatStateOf(DEFAULT_ASPECT_RATIO)
        /**
         * Width times pixel aspect over height, for example 1920x1080 with square pixels gives
         * 1.7778. It changes only when a valid ratio is found; otherwise it keeps its last value.
         */
        internal set

    // -------- QUALIDADE -------- //

    var availableVideoTracks by mutableStateOf(listOf<VideoTrack>())
        private set
    /**
     * A height the user picked while that track was not present. The next onTracksChanged that
     * lists the same height applies it and clears the field.
     */
    private var pendingVideoQualityHeight: Int? = null

    // -------- SCALING -------- //

    enum class ScalingMode { FIT, STRETCH, RATIO_4_3, ZOOM }

    /**
     * Reset to FIT by resetScalingModeForNewSource on every play().
     */
    var currentScalingMode by mutableStateOf(ScalingMode.FIT)
        private set
    /**
     * Tracks whether the sharpen effect is installed, so setVideoEffects is called only when the
     * state actually flips.
     */
    private var sharpenEffectApplied = false

    /**
     * The only view that receives scaling. Posted scaling tasks compare against it by identity and
     * skip views that were swapped out.
     */
    internal var attachedPlayerView: PlayerView? = null

    // -------- INIT -------- //

    init {
        // Prefers the highest supported bitrate, audio in language code "por", and turns text
        // tracks off entirely.
        trackSelector = DefaultTrackSelector(
            context,
            DefaultTrackSelector.Parameters.Builder(context)
                .setForceHighestSupportedBitrate(true)
                .setPreferredAudioLanguage("por")
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        )

        // On API 31 and later the player gets an attribution context tagged with a string
        // resource; older versions use the plain context.
        val attributedContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.createAttributionContext(context.getString(R.string.empty_tag))
        } else {
            context
        }

        // Buffer durations in ms: keep at least 15 s and at most 50 s buffered, start after 1.5 s,
        // and resume after a rebuffer once 5 s are buffered.
        player = ExoPlayer.Builder(attributedContext)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .setMediaSourceFactory(DefaultMediaSourceFactory(attributedContext))
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15_000, 50_000, 1_500, 5_000)
                    .build()
            )
            .build().apply {
                // playWhenReady is true, so each prepare() in playNormal and the quality reloads
                // starts playback as soon as it is ready.
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_OFF
                // Starting value only. applyScalingToFrame and applySurfaceLayout overwrite it for
                // each mode.
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                addListener(object : Player.Listener {

                    override fun onTracksChanged(tracks: Tracks) {
                        super.onTracksChanged(tracks)
                        DebugLog.d(TAG, "onTracksChanged: Triggering scaling update")
                        // A new track list replaces the menu only when it has video tracks, so
                        // empty transitional track lists do not wipe the offered qualities.
                        val videoTracks = collectAvailableVideoTracks(tracks)
                        if (videoTracks.isNotEmpty()) {
                            availableVideoTracks = videoTracks
                        }
                        pendingVideoQualityHeight?.let { height ->
                            videoTracks
                                .firstOrNull { it.height == height }
                                ?.let { pendingTrack ->
                                    pendingVideoQualityHeight = null
                                    // Posted instead of called directly, so the parameter change
                                    // and stop/prepare run after this listener callback returns.
                                    mainHandler.post { applyManualQuality(pendingTrack) }
                                }
                        }
                        // Track formats may carry dimensions before onVideoSizeChanged does, so
                        // the ratio and layout are refreshed here.
                        currentVideoAspectRatioOrNull()?.let { currentVideoRatio = it }
                        attachedPlayerView?.let { applyScalingToView(it, currentScalingMode) }
                    }

                    override fun onPlaybackStateChanged(state: Int) {

                        DebugLog.d(
                            TAG,
                            "onPlaybackStateChanged: ${
                                when (state) {
                                    Player.STATE_IDLE -> "IDLE"
                                    Player.STATE_BUFFERING -> "BUFFERING"
                                    Player.STATE_READY -> "READY"
                                    Player.STATE_ENDED -> "ENDED"
                                    else -> "UNKNOWN"
                                }
                            }"
                        )

                        when (state) {

                            Player.STATE_BUFFERING -> {
                                // While the user is seeking, BUFFERING does not raise the
                                // indicator. The isSeeking setter raises it later if buffering
                                // continues.
                                isBuffering = !isSeeking
                                if (!isSeeking) {
                                    onBuffering?.invoke(true)
                                }
                            }

                            Player.STATE_READY -> {
                                isBuffering = false
                                onBuffering?.invoke(false)

                                // READY counts as success even before any frame renders. Clearing
                                // the callback keeps onRenderedFirstFrame from firing it a second
                                // time.
                                if (!renderedFirstFrame) {
                                    onSourceSuccess?.invoke()
                                    onSourceSuccess = null
                                }

                                // Fallback: se nenhum tamanho foi reportado ainda,
                                // captura o videoSize do player.
                                if (lastReportedVideoSize == null) {
                                    // Some streams reach READY without an onVideoSizeChanged call,
                                    // so the player's current size is used when it is valid.
                                    val playerVideoSize = player.videoSize
                                    if (playerVideoSize.width > 0 && playerVideoSize.height > 0) {
                                        DebugLog.d(TAG, "STATE_READY fallback: captured player.videoSize: ${playerVideoSize.width}x${playerVideoSize.height}")
                                        lastReportedVideoSize = playerVideoSize
                                        // An invalid ratio keeps the previous value instead of
                                        // going to null.
                                        currentVideoRatio = videoAspectRatio(playerVideoSize)
                                            ?: currentVideoRatio
                                        isTransitioning = false
                                        // Re-aplica scaling com ratio corrigido
                                        attachedPlayerView?.let {
                                            applyScalingToView(it, currentScalingMode)
                                        }
                                    }
                                }
                            }

                            Player.STATE_ENDED -> {
                                DebugLog.d(TAG, "Playback Ended - Triggering callback")
                                // The player's repeat mode is off, so this fires at the natural
                                // end of the source.
                                onPlaybackEnded?.invoke()
                            }

                            Player.STATE_IDLE -> {
                                isBuffering = false
                                onBuffering?.invoke(false)
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        isBuffering = false
                        DebugLog.e(TAG, "PLAYER ERROR", error)
                        // Every playback error goes through the same fallback chain as the timeout
                        // and load exceptions.
                        handleSourceFailure()
                    }

                    override fun onRenderedFirstFrame() {
                        // The guard makes the rest run once per source or per quality reload.
                        if (renderedFirstFrame) return
                        renderedFirstFrame = true
                        hasRenderedFirstFrame = true

                        // Realmente começou a renderizar algo
                        onBuffering?.invoke(false)
                        // After a source actually renders, a later failure gets the full retry
                        // budget again.
                        fallbackAttemptCount = 0

                        // Best available before dimensions arrive from onVideoSizeChanged.
                        currentVideoAspectRatioOrNull()?.let { currentVideoRatio = it }

                        // Fallback: se onVideoSizeChanged ainda não reportou, captura player.videoSize.
                        if (lastReportedVideoSize == null) {
                            val playerVideoSize = player.videoSize
                            if (playerVideoSize.width > 0 && playerVideoSize.height > 0) {
                                DebugLog.d(TAG, "onRenderedFirstFrame: captured player.videoSize: ${playerVideoSize.width}x${playerVideoSize.height}")
                                lastReportedVideoSize = playerVideoSize
                                currentVideoRatio = videoAspectRatio(playerVideoSize) ?: currentVideoRatio
                            } else {
                                DebugLog.d(TAG, "onRenderedFirstFrame: player.videoSize is 0x0, scheduling re-checks")
                                // Agenda re-checks para capturar quando o decoder definir as dimensões.
                                scheduleVideoSizeCapture(30, 200L, mediaGeneration)
                            }
                        }

                        // A rendered frame ends the transition even when no size is known, so
                        // player.videoSize is trusted again.
                        isTransitioning = false

                        // Apply scaling after first frame is rendered
                        attachedPlayerView?.let { applyScalingToView(it, currentScalingMode) }

                        onSourceSuccess?.invoke()
                        onSourceSuccess = null
                    }

                    // A 0x0 size marks a media transition. Storing it would leave a stale ratio
                    // behind, so the record is cleared instead.
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        super.onVideoSizeChanged(videoSize)
                        DebugLog.d(TAG, "onVideoSizeChanged: ${videoSize.width}x${videoSize.height}")

                        // Armazena apenas dimensões válidas; (0,0) indica reset durante media transition.
                        if (videoSize.width > 0 && videoSize.height > 0) {
                            lastReportedVideoSize = videoSize
                            currentVideoRatio = videoAspectRatio(videoSize) ?: currentVideoRatio
                            // Clear transitioning state now that we have valid dimensions
                            isTransitioning = false
                        } else {
                            // Capture estava resetado, limpa o record para nao servir dados stale
                            lastReportedVideoSize = null
                        }
                        // Enable or disable sharpening based on the video height
                        updateVideoEffectsForSize(videoSize)
                        // Ignore 0x0 dimensions (MediaItem transitions) unless the layout mode is fixed
                        if (videoSize.width <= 0 || videoSize.height <= 0) {
                            // STRETCH and RATIO_4_3 do not depend on the video ratio, so they can
                            // still be laid out during a 0x0 transition.
                            if (!isFixedLayoutMode(currentScalingMode)) {
                                DebugLog.d(TAG, "Ignoring invalid video size for scaling during media transition")
                                return
                            }
                        }
                        attachedPlayerView?.let { applyScalingToView(it, currentScalingMode) }
                    }

                })
            }
    }

    // ========================= //
    //        REPRODUÇÃO
    // ========================= //

    fun markPlaybackCleared() {
        // Public reset of the first-frame and buffering flags. stopPlaybackAndClearMedia also
        // calls it after clearing media.
        renderedFirstFrame = false
        hasRenderedFirstFrame = false
        isBuffering = false
        onBuffering?.invoke(false)
    }

    /**
     * Same reset without touching buffering, used when a reload or a new source should wait for a
     * new frame.
     */
    private fun markWaitingForFirstFrame() {
        renderedFirstFrame = false
        hasRenderedFirstFrame = false
    }

    private fun resetQualitySelectionToAuto() {
        // Removes video overrides and the min/max size pins that applyManualQuality sets, giving
        // track choice back to the selector.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
            .setMinVideoSize(0, 0)
            .build()
    }

    fun play(
        source: StreamSource,
        onSuccess: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null,
        onFallbackAttempt: (() -> Unit)? = null
    ) {

        // Bumping the generation first makes tasks already posted for the old source stale before
        // anything else changes.
        mediaGeneration++
        cancelPendingPlaybackChecks()

        markWaitingForFirstFrame()
        lastReportedVideoSize = null
        isTransitioning = true
        // Each source starts in FIT with no effects and automatic quality, so a choice made for
        // one stream never carries over to the next.
        resetScalingModeForNewSource()
        resetQualitySelectionToAuto()
        resetVideoEffectsForMediaTransition()  // Reset effects for MediaItem transitions
        availableVideoTracks = emptyList()
        pendingVideoQualityHeight = null
        isFinalError = false

        // The callbacks must be set before playNormal, because a load exception there calls
        // handleSourceFailure synchronously and reads them.
        onSourceFailed = onFailed
        onSourceSuccess = onSuccess
        this.onFallbackAttempt = onFallbackAttempt

        DebugLog.d(TAG, "PLAY SOURCE -> ${source.url}")

        // The timeout captures this generation, so a timeout armed for an older source returns
        // without acting.
        startPlaybackTimeout(
            type = source.type,
            generation = mediaGeneration // <-- captura o ID agora
        )

        playNormal(source)
    }

    /**
     * Resets the retry count and starts at startIndex. When startIndex is at or past the end,
     * nothing plays and no callback fires.
     */
    fun playWithFallback(
        streams: List<StreamSource>,
        startIndex: Int = 0,
        onSuccess: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null,
        onFallbackAttempt: (() -> Unit)? = null
    ) {
        isFinalError = false
        currentStreamList = streams
        currentStreamIndex = startIndex
        fallbackAttemptCount = 0

        if (startIndex < streams.size) {
            play(streams[startIndex], onSuccess, onFailed, onFallbackAttempt)
        }
    }

    /**
     * While discovery is open, running out of sources waits for addSources instead of failing.
     */
    fun beginSourceDiscovery() {
        sourceDiscoveryComplete = false
        waitingForDiscoveredSource = false
        isFinalError = false
    }

    /**
     * Closing discovery fails now if playback was waiting for a new source or no list was ever
     * set. Otherwise the current playback continues.
     */
    fun completeSourceDiscovery() {
        sourceDiscoveryComplete = true

        when {
            waitingForDiscoveredSource -> {
                waitingForDiscoveredSource = false
                finishWithFinalError()
            }

            currentStreamList.isNullOrEmpty() -> {
                finishWithFinalError()
            }
        }
    }

    /**
     * Appends only sources whose URL is not already in the list. When every given source is
     * already known, nothing changes.
     */
    fun addSources(sources: List<StreamSource>) {
        val mergedStreams = currentStreamList?.toMutableList() ?: mutableListOf()
        val uniqueSources = sources.filter { source ->
            mergedStreams.none { existing -> existing.url == source.url }
        }
        if (uniqueSources.isEmpty()) return

        // The first new source's index is the old list size. Example: 3 old sources plus 2 new
        // gives nextIndex 3.
        val nextIndex = mergedStreams.size
        mergedStreams += uniqueSources
        currentStreamList = mergedStreams
        DebugLog.d(TAG, "Novas fontes adicionadas ao fallback: ${uniqueSources.size}")

        // Resumes a stalled sequence from the first new source with a fresh retry budget, reusing
        // the stored callbacks.
        if (waitingForDiscoveredSource) {
            waitingForDiscoveredSource = false
            currentStreamIndex = nextIndex
            fallbackAttemptCount = 0
            isFinalError = false
            onFallbackAttempt?.invoke()
            play(mergedStreams[currentStreamIndex], onSourceSuccess, onSourceFailed, onFallbackAttempt)
        }
    }

    private fun handleSourceFailure() {

        // Cancels the timeout first, so a failure handled here does not trigger a second one
        // later.
        cancelPendingPlaybackChecks()

        val streams = currentStreamList
        if (!streams.isNullOrEmpty()) {

            // Moves to the next source while one remains. Example: with 3 sources, a failure at
            // index 1 plays index 2.
            if (currentStreamIndex < streams.size - 1) {
                currentStreamIndex++
                onFallbackAttempt?.invoke()
                play(streams[currentStreamIndex], onSourceSuccess, onSourceFailed, onFallbackAttempt)
                return
            } else if (fallbackAttemptCount < maxFallbackAttempts) {
                fallbackAttemptCount++
                currentStreamIndex = 0
                onFallbackAttempt?.invoke()
                play(streams[currentStreamIndex], onSourceSuccess, onSourceFailed, onFallbackAttempt)
                return
            }
        }

        // Stops the player and shows buffering instead of an error, so the UI waits for addSources
        // or completeSourceDiscovery.
        if (!sourceDiscoveryComplete) {
            DebugLog.d(TAG, "Fontes atuais falharam; aguardando o término da busca por outros provedores")
            waitingForDiscoveredSource = true
            player.stop()
            isBuffering = true
            onBuffering?.invoke(true)
            return
        }

        finishWithFinalError()
    }

    private fun finishWithFinalError() {
        // Idempotent: a second call returns until the flag is cleared by play, playWithFallback,
        // discovery, resetError or stop.
        if (isFinalError) return

        cancelPendingPlaybackChecks()
        player.playWhenReady = false
        player.stop()
        isBuffering = false
        onBuffering?.invoke(false)

        isFinalError = true
        // The callback is copied and both callbacks are nulled before the call, so a play()
        // started from inside onFailed keeps its own new callbacks.
        val failedCallback = onSourceFailed
        onSourceFailed = null
        onSourceSuccess = null
        failedCallback?.invoke()
    }

    // ========================= //
    //        TIMEOUT
    // ========================= //

    private fun getTimeoutForType(type: StreamType): Long {
        // HLS gets 20 s before timing out; every other type gets 10 s.
        return when (type) {
            StreamType.HLS -> 20_000L
            else -> 10_000L
        }
    }

    /**
     * Counts as a failure only if no frame rendered and the player is not READY when the delay
     * ends.
     */
    private fun startPlaybackTimeout(type: StreamType, generation: Int) {

        val timeout = getTimeoutForType(type)

        playbackTimeoutRunnable = Runnable {

            // Ignora se já mudou de stream
            if (generation != mediaGeneration) return@Runnable

            if (!renderedFirstFrame && player.playbackState != Player.STATE_READY) {
                DebugLog.e(TAG, "VIDEO TIMEOUT -> NO FRAME AND NOT READY")
                handleSourceFailure()
            }
        }

        // The non-null assertion holds because the field was assigned just above on this thread.
        mainHandler.postDelayed(playbackTimeoutRunnable!!, timeout)
    }

    /**
     * Clears only the flag. The stream list and callbacks stay as they are.
     */
    fun resetError() {
        isFinalError = false
    }

    /**
     * Agenda re-checks de player.videoSize após rendered-first-frame.
     * Usado quando player.videoSize ainda é 0x0.
     */
    private fun scheduleVideoSizeCapture(maxAttempts: Int, delayMs: Long, generation: Int) {
        // Only one re-check chain is kept; any earlier chain is removed before a new one starts.
        videoSizeCaptureRunnable?.let { mainHandler.removeCallbacks(it) }
        var attempts = 0
        val runnable = object : Runnable {
            override fun run() {
                if (generation != mediaGeneration) return
                // A size already captured elsewhere ends the chain.
                if (lastReportedVideoSize != null) return // Já capturado via onVideoSizeChanged
                val size = player.videoSize
                if (size.width > 0 && size.height > 0) {
                    DebugLog.d(TAG, "Late-capture player.videoSize: ${size.width}x${size.height}")
                    lastReportedVideoSize = size
                    currentVideoRatio = videoAspectRatio(size) ?: currentVideoRatio
                    return
                }
                // When all attempts find 0x0, the chain stops quietly and the ratio stays at its
                // last value.
                attempts++
                if (attempts < maxAttempts) {
                    mainHandler.postDelayed(this, delayMs)
                }
            }
        }
        videoSizeCaptureRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Removes both delayed tasks and clears the fields, so a later cancel is a no-op.
     */
    private fun cancelPendingPlaybackChecks() {
        playbackTimeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
        }
        videoSizeCaptureRunnable?.let {
            mainHandler.removeCallbacks(it)
        }
        playbackTimeoutRunnable = null
        videoSizeCaptureRunnable = null
    }

    private fun resetVideoEffectsForMediaTransition() {  // Reset effects immediately for media transitions
        if (sharpenEffectApplied) {
            DebugLog.d(TAG, "Resetting video effects for media transition")
        }
        // Effects are always cleared, even when the flag says none were applied.
        player.setVideoEffects(emptyList())
        sharpenEffectApplied = false
    }

    /**
     * Heights up to 720 get sharpening and taller ones do not. Example: 720 turns it on, 1080
     * turns it off, and 0 is ignored.
     */
    private fun updateVideoEffectsForSize(videoSize: VideoSize) {
        if (videoSize.height <= 0) return

        val shouldSharpen = videoSize.height <= 720

        if (shouldSharpen && !sharpenEffectApplied) {
            DebugLog.d(TAG, "Ativando aprimoramento de imagem (Nitidez) para ${videoSize.height}p")
            player.setVideoEffects(listOf(SharpenEffect()))
            sharpenEffectApplied = true
        } else if (!shouldSharpen && sharpenEffectApplied) {
            DebugLog.d(TAG, "Desativando aprimoramento para ${videoSize.height}p (Alta definição nativa)")
            player.setVideoEffects(emptyList())
            sharpenEffectApplied = false
        }
    }

    // ========================= //
    //        PLAY NORMAL
    // ========================= //

    private fun playNormal(source: StreamSource) {

        try {

            // Source headers take priority. The default User-Agent is added only when missing, and
            // HeaderBuilder values only fill keys that are still absent.
            val headers = mutableMapOf<String, String>()
            headers.putAll(source.headers)

            if (!headers.containsKey("User-Agent")) {
                headers["User-Agent"] = USER_AGENT
            }

            val referer = headers["Referer"]

            // Type-specific headers are added only when a Referer is present.
            if (referer != null) {
                val specificHeaders = when (source.type) {
                    StreamType.HLS -> HeaderBuilder.buildForHls(source.url, referer)
                    StreamType.MP4 -> HeaderBuilder.buildForMp4(source.url, referer)
                    StreamType.DASH -> HeaderBuilder.buildForDash(source.url, referer)
                    else -> HeaderBuilder.buildDefault(source.url, referer)
                }
                for ((key, value) in specificHeaders) {
                    if (!headers.containsKey(key)) {
                        headers[key] = value
                    }
                }
            }

            // Every request for this source, including manifests and segments, carries the merged
            // headers.
            val httpFactory =
                OkHttpDataSource.Factory(httpClient)
                    .setUserAgent(headers["User-Agent"])
                    .setDefaultRequestProperties(headers)

            // A null MIME type for other types lets DefaultMediaSourceFactory infer the format
            // from the URI.
            val mediaItem = MediaItem.Builder()
                .setUri(source.url)
                .setMimeType(
                    when (source.type) {
                        StreamType.HLS -> MimeTypes.APPLICATION_M3U8
                        StreamType.DASH -> MimeTypes.APPLICATION_MPD
                        StreamType.MP4 -> MimeTypes.VIDEO_MP4
                        else -> null
                    }
                )
                .build()

            val mediaSource = when (source.type) {

                StreamType.HLS ->
                    HlsMediaSource.Factory(httpFactory)
                        .setExtractorFactory(
                            DefaultHlsExtractorFactory(0, false)
                        )
                        .setAllowChunklessPreparation(false)
                        .createMediaSource(mediaItem)

                StreamType.DASH ->
                    DashMediaSource.Factory(httpFactory)
                        .createMediaSource(mediaItem)

                else ->
                    DefaultMediaSourceFactory(httpFactory)
                        .createMediaSource(mediaItem)
            }

            // The old source is stopped and cleared before the new one is set, prepared and
            // played.
            player.stop()
            player.clearMediaItems()
            player.setMediaSource(mediaSource)
            player.prepare()
            player.play()

            DebugLog.d(TAG, "PLAYER STARTED")

        } catch (e: Exception) {
            DebugLog.e(TAG, "NORMAL PLAY ERROR", e)
            handleSourceFailure()
        }
    }

    // ========================= //
    //        ROBUSTO RELEASE
    // ========================= //
    fun release() {
        // Cancels the tracked tasks, drops everything queued on mainHandler, then releases the
        // player; any exception here is ignored.
        try {
            // Para todos os timers antes de liberar
            cancelPendingPlaybackChecks()
            mainHandler.removeCallbacksAndMessages(null)
            player.release()
        } catch (_: Exception) {}
    }

    /**
     * Full reset to an idle state: callbacks, list, retry count, discovery flags, tracks, effects
     * and quality go back to defaults, then media is cleared.
     */
    fun stopPlaybackAndClearMedia() {
        try {
            cancelPendingPlaybackChecks()
            onSourceFailed = null
            onSourceSuccess = null
            onFallbackAttempt = null
            currentStreamList = null
            currentStreamIndex = 0
            fallbackAttemptCount = 0
            sourceDiscoveryComplete = true
            waitingForDiscoveredSource = false
            availableVideoTracks = emptyList()
            pendingVideoQualityHeight = null
            isFinalError = false
            resetVideoEffectsForMediaTransition()
            resetQualitySelectionToAuto()
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()
            markPlaybackCleared()
        } catch (error: Exception) {
            DebugLog.e(TAG, "Erro ao limpar playback", error)
        }
    }

    /**
     * Mirrors isBuffering changes for listeners outside Compose.
     */
    var onBuffering: ((Boolean) -> Unit)? = null

    /**
     * Entering a seek hides the indicator. Leaving it shows the indicator again only if the player
     * is still buffering.
     */
    var isSeeking: Boolean = false
        set(value) {
            field = value

            if (value) {
                // Usuário moveu o seek
                isBuffering = false
                onBuffering?.invoke(false)
            } else {
                // Saiu do seek — só mostra BUFFERING se realmente travou
                if (player.playbackState == Player.STATE_BUFFERING) {
                    isBuffering = true
                    onBuffering?.invoke(true)
                }
            }
        }

    // ========================= //
    //        NETWORK
    // ========================= //

    fun getDownloadSpeed(): Long = bandwidthMeter.bitrateEstimate

    /**
     * Example: 8,000,000 bit/s is 1,000,000 B/s, below 1,048,576, so it shows "976 KB/s";
     * 16,777,216 bit/s is 2,097,152 B/s, so it shows "2.0 MB/s".
     */
    fun getFormattedDownloadSpeed(): String {
        val bitsPerSecond = bandwidthMeter.bitrateEstimate
        if (bitsPerSecond <= 0) return "0 KB/s"
        val bytesPerSecond = bitsPerSecond / 8
        return when {
            bytesPerSecond < 1024 * 1024 -> "${bytesPerSecond / 1024} KB/s"
            else -> String.format(Locale.getDefault(), "%.1f MB/s", bytesPerSecond / 1_048_576f)
        }
    }

    // ========================= //
    //        PLAYBACK
    // ========================= //

    fun getCurrentPosition(): Long = player.currentPosition

    fun getDuration(): Long = player.duration

    /**
     * True only when playback is requested and the player is READY, so buffering counts as not
     * playing.
     */
    fun isPlaying(): Boolean = player.playWhenReady && player.playbackState == Player.STATE_READY

    fun pause() {
        player.playWhenReady = false
    }

    fun play() {
        player.playWhenReady = true
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
    }

    fun getBufferedPosition(): Long = player.bufferedPosition

    // ========================= //
    //        QUALIDADE
    // ========================= //

    private fun collectAvailableVideoTracks(tracks: Tracks): List<VideoTrack> {
        val videoTracks = mutableListOf<VideoTrack>()
        val seenHeights = mutableSetOf<Int>()

        for (groupIndex in 0 until tracks.groups.size) {
            val group = tracks.groups[groupIndex]
            if (group.type != C.TRACK_TYPE_VIDEO) continue

            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                // Tracks with unknown height are skipped, and the set drops repeat heights at
                // other bitrates.
                if (format.height > 0 && seenHeights.add(format.height)) {
                    videoTracks.add(
                        VideoTrack(
                            index = trackIndex,
                            height = format.height,
                            width = format.width,
                            label = "${format.height}p",
                            groupIndex = groupIndex,
                            isSelected = group.isTrackSelected(trackIndex)
                        )
                    )
                }
            }
        }

        return videoTracks.sortedByDescending { it.height }
    }

    /**
     * Marks the choice in the menu at once. When the height is not in the current tracks, for
     * example during a reload, the choice waits in pendingVideoQualityHeight.
     */
    fun setManualQuality(track: VideoTrack) {
        val liveTrack = collectAvailableVideoTracks(player.currentTracks)
            .firstOrNull { it.height == track.height }

        availableVideoTracks = availableVideoTracks.map { it.copy(isSelected = it.height == track.height) }

        if (liveTrack == null) {
            DebugLog.d(TAG, "Qualidade ${track.height}p aguardando as faixas voltarem após recarga")
            pendingVideoQualityHeight = track.height
            return
        }

        pendingVideoQualityHeight = null
        applyManualQuality(liveTrack)
    }

    /**
     * Clears existing video overrides, forces the chosen track, and pins the max and min size to
     * its dimensions. Stop, prepare and seek back to the saved position then reload at that
     * quality.
     */
    private fun applyManualQuality(track: VideoTrack) {
        val savedPosition = player.currentPosition

        isBuffering = true
        onBuffering?.invoke(true)
        // The reload counts as a new first frame, so the first-frame handling and success logic
        // run again.
        markWaitingForFirstFrame()

        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setOverrideForType(
                TrackSelectionOverride(
                    player.currentTracks.groups[track.groupIndex].mediaTrackGroup,
                    track.index
                )
            )
            .setMaxVideoSize(track.width, track.height)
            .setMinVideoSize(track.width, track.height)
            .build()

        player.stop()
        player.prepare()
        attachedPlayerView?.let { applyScalingToView(it, currentScalingMode) }
        player.seekTo(savedPosition)
        player.play()
    }

    /**
     * Same reload as applyManualQuality, but with overrides and size limits removed.
     */
    fun setAutoQuality() {
        pendingVideoQualityHeight = null
        val savedPosition = player.currentPosition

        isBuffering = true
        onBuffering?.invoke(true)
        markWaitingForFirstFrame()

        resetQualitySelectionToAuto()

        player.stop()
        player.prepare()
        attachedPlayerView?.let { applyScalingToView(it, currentScalingMode) }
        player.seekTo(savedPosition)
        player.play()
    }

    /**
     * Auto means no override of video type is present in the current parameters.
     */
    val isAutoQuality: Boolean
        get() = player.trackSelectionParameters.overrides.values.none {
            it.type == C.TRACK_TYPE_VIDEO
        }

    /** Lista de faixas de áudio disponíveis no vídeo atual */
    val availableAudioTracks: List<AudioTrack>
        get() {
            // Built fresh on each read from the current tracks, so it is not observable state.
            val tracks = mutableListOf<AudioTrack>()
            val currentTracks = player.currentTracks
            for (groupIndex in 0 until currentTracks.groups.size) {
                val group = currentTracks.groups[groupIndex]
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        fun capitalizeFirstLetter(text: String): String {
                            return text.replaceFirstChar { it.uppercase() }
                        }
                        val displayLang = format.language.orEmpty().let { code ->
                            if (code.isNotEmpty()) capitalizeFirstLetter(Locale(code).displayLanguage)
                            else ""
                        }
                        // Label priority: the stream's own label, then the language name with a
                        // capital first letter, then a numbered fallback. Example: the third
                        // unlabeled track with no language becomes "Áudio 3".
                        val label = format.label ?: displayLang.ifEmpty { "Áudio ${tracks.size + 1}" }
                        tracks.add(
                            AudioTrack(
                                index = trackIndex,
                                label = label,
                                isSelected = group.isTrackSelected(trackIndex),
                                groupIndex = groupIndex,
                                language = format.language
                            )
                        )
                    }
                }
            }
            // The selected track comes first, and the rest follow by label.
            return tracks.sortedWith(compareByDescending<AudioTrack> { it.isSelected }.thenBy { it.label })
        }

    /** Seleciona uma faixa de áudio específica */
    fun setAudioTrack(track: AudioTrack) {
        // Replaces the audio override without stop/prepare, so playback continues without a
        // reload.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setOverrideForType(
                TrackSelectionOverride(
                    player.currentTracks.groups[track.groupIndex].mediaTrackGroup,
                    track.index
                )
            )
            .build()
        // Refresh scaling after language change to maintain visual layout
        attachedPlayerView?.let { applyScalingToView(it, currentScalingMode) }
    }

    // ========================= //
    //        SCALING / ASPECT
    // ========================= //

    fun getScalingMode(): ScalingMode = currentScalingMode

    /**
     * When another view was attached, switchTargetView moves the output to the new one; otherwise
     * the player is set directly if it is not already there.
     */
    fun attachPlayerView(playerView: PlayerView) {
        val previousPlayerView = attachedPlayerView
        attachedPlayerView = playerView

        if (previousPlayerView != null && previousPlayerView != playerView) {
            PlayerView.switchTargetView(player, previousPlayerView, playerView)
        } else if (playerView.player != player) {
            playerView.player = player
        }

        applyScalingToView(playerView, currentScalingMode)
    }

    /**
     * Unbinds the view. attachedPlayerView is cleared only if this is the attached one.
     */
    fun detachPlayerView(playerView: PlayerView) {
        if (attachedPlayerView == playerView) {
            playerView.player = null
            attachedPlayerView = null
        } else if (playerView.player == player) {
            playerView.player = null
        }
    }

    /**
     * Stored even with no attached view, so a later attach uses it.
     */
    fun setVideoScaling(mode: ScalingMode) {
        currentScalingMode = mode
        attachedPlayerView?.let {
            applyScalingToView(it, mode)
        }
    }

    /**
     * Resets the scaling mode to FIT when a new source loads.
     */
    private fun resetScalingModeForNewSource() {
        // Re-applies only when the mode actually changed.
        if (currentScalingMode != ScalingMode.FIT) {
            DebugLog.d(TAG, "Resetting scaling mode to FIT for new source")
            currentScalingMode = ScalingMode.FIT
            // Re-apply scaling to the PlayerView with new mode
            attachedPlayerView?.let { applyScalingToView(it, currentScalingMode) }
        }
    }

    /**
     * Refreshes the ratio right away, then posts the layout work to the view so it runs after
     * pending layout passes.
     */
    fun applyScalingToView(
        playerView: PlayerView,
        mode: ScalingMode
    ) {
        DebugLog.d(TAG, "Applying scaling mode: $mode")

        // Refresh the ratio from tracks or the player while no video size was reported yet.
        if (lastReportedVideoSize == null) {
            currentVideoAspectRatioOrNull()?.let { currentVideoRatio = it }
        }

        val generation = mediaGeneration
        // A per-call sequence number lets a queued request detect that a newer one was issued
        // after it.
        val sequence = ++scalingApplySequence

        playerView.post {

            if (generation != mediaGeneration) {
                DebugLog.d(TAG, "Skipping stale scaling request for old media generation")
                return@post
            }

            if (attachedPlayerView !== playerView) {
                DebugLog.d(TAG, "Skipping scaling request for detached PlayerView")
                return@post
            }

            // An older request is skipped only if its mode no longer matches the current one.
            // Stale requests for the current mode still run.
            if (sequence < scalingApplySequence && mode != currentScalingMode) {
                DebugLog.d(TAG, "Skipping superseded scaling request")
                return@post
            }

            val videoFrame = findFirstAspectRatioFrameLayout(playerView)
            if (videoFrame == null) {
                DebugLog.e(TAG, "ERROR: No AspectRatioFrameLayout found, scaling cannot be applied")
                return@post
            }

            applyScalingToFrame(playerView, videoFrame, mode)
        }
    }

    /**
     * Incremented on every applyScalingToView call; only the posted check compares against it.
     */
    private var scalingApplySequence = 0

    /**
     * Every mode sets the frame to FILL with ratio 0, so the frame fills its parent. The mode's
     * shape comes from the surface size and the player scaling mode.
     */
    private fun applyScalingToFrame(
        playerView: PlayerView,
        contentFrame: AspectRatioFrameLayout,
        mode: ScalingMode
    ) {

        val detectedVideoRatio = currentVideoAspectRatioOrNull()
        val targetRatio = when (mode) {
            ScalingMode.FIT -> detectedVideoRatio
            ScalingMode.ZOOM -> detectedVideoRatio
            ScalingMode.STRETCH -> 0f
            ScalingMode.RATIO_4_3 -> 4f / 3f
        }

        // FIT and ZOOM need the video ratio. Without one, the frame fills and only the player
        // scaling mode is set until a later size event re-applies.
        if ((mode == ScalingMode.FIT || mode == ScalingMode.ZOOM) && targetRatio == null) {
            contentFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            contentFrame.setAspectRatio(0f)
            player.videoScalingMode =
                if (mode == ScalingMode.ZOOM) {
                    C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                } else {
                    C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                }
            contentFrame.requestLayout()
            attachedPlayerView?.requestLayout()
            DebugLog.d(TAG, "Scaling deferred for mode: $mode, waiting for a valid video ratio")
            return
        }

        // STRETCH maps to 0, meaning no fixed ratio, and RATIO_4_3 maps to 4/3.
        val applyRatio = targetRatio ?: 0f

        when (mode) {
            ScalingMode.FIT -> {
                // The surface layout keeps the original aspect ratio, letterboxing extra space.
                contentFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                contentFrame.setAspectRatio(0f)
            }
            ScalingMode.STRETCH -> {
                // FILL stretches the content to whatever ratio the container has (stretch effect)
                contentFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                contentFrame.setAspectRatio(0f)
            }
            ScalingMode.ZOOM -> {
                // ZOOM preserves the stream's aspect ratio and crops overflow to fill the container.
                contentFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                contentFrame.setAspectRatio(0f)
            }
            ScalingMode.RATIO_4_3 -> {
                contentFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                contentFrame.setAspectRatio(0f)
                player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            }
        }

        // Parent and grandparent layouts are also requested, so containers that measured the old
        // size measure again.
        applySurfaceLayout(playerView, contentFrame, mode, detectedVideoRatio, applyRatio)
        contentFrame.requestLayout()
        (contentFrame.parent as? View)?.let { parent ->
            parent.requestLayout()
            (parent.parent as? View)?.requestLayout()
        }
        attachedPlayerView?.requestLayout()

        DebugLog.d(TAG,
            "Scaling applied successfully for mode: $mode, ratio: ${applyRatio}, detectedVideoRatio: ${detectedVideoRatio ?: "none"}"
        )
        // Note: Effects are applied only for 720p or less via updateVideoEffectsForSize
    }

    /**
     * Sizes the surface view inside the frame and, for a TextureView, applies a matrix. It returns
     * without changes when no surface exists or the container is not measured yet.
     */
    private fun applySurfaceLayout(
        playerView: PlayerView,
        contentFrame: AspectRatioFrameLayout,
        mode: ScalingMode,
        detectedVideoRatio: Float?,
        targetAspectRatio: Float
    ) {
        val videoSurfaceView = findFirstVideoSurfaceView(playerView)
        if (videoSurfaceView == null) {
            DebugLog.w(TAG, "Video surface view not found; falling back to content frame resize only")
            return
        }

        // The frame's size is used when measured, otherwise the PlayerView's size.
        val viewportWidth = contentFrame.width.takeIf { it > 0 } ?: playerView.width
        val viewportHeight = contentFrame.height.takeIf { it > 0 } ?: playerView.height
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            DebugLog.w(TAG, "Cannot apply surface layout yet: container=${viewportWidth}x${viewportHeight}")
            return
        }

        val containerRatio = viewportWidth.toFloat() / viewportHeight.toFloat()
        // A positive target ratio wins, then the detected ratio, then the container's own ratio.
        val resolvedVideoRatio = targetAspectRatio.takeIf { it > 0f } ?: detectedVideoRatio ?: containerRatio
        val resolvedRatio = when (mode) {
            ScalingMode.FIT,
            ScalingMode.ZOOM -> detectedVideoRatio ?: resolvedVideoRatio
            ScalingMode.STRETCH -> containerRatio
            ScalingMode.RATIO_4_3 -> resolvedVideoRatio
        }
        // Example: 1920x1080 container with 4:3 video in FIT is contained to 1440x1080; in STRETCH
        // the surface fills 1920x1080.
        val (targetWidth, targetHeight) = when {
            mode == ScalingMode.STRETCH -> viewportWidth to viewportHeight
            mode == ScalingMode.ZOOM -> calculateCoverSize(viewportWidth, viewportHeight, resolvedRatio)
            else -> calculateContainSize(viewportWidth, viewportHeight, resolvedRatio)
        }

        videoSurfaceView.layoutParams = FrameLayout.LayoutParams(
            targetWidth,
            targetHeight,
            Gravity.CENTER
        )
        // Leftover translation or scale on the surface view is cleared so only the new layout and
        // matrix apply.
        videoSurfaceView.translationX = 0f
        videoSurfaceView.translationY = 0f
        videoSurfaceView.scaleX = 1f
        videoSurfaceView.scaleY = 1f

        // Only a TextureView gets a transform matrix; a SurfaceView is shaped by its layout params
        // alone.
        when (videoSurfaceView) {
            is TextureView -> {
                // The matrix does the cropping or stretching here, so the player is set back to
                // plain scale-to-fit.
                player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                applyTextureTransform(videoSurfaceView, mode, detectedVideoRatio, targetWidth, targetHeight)
                val generation = mediaGeneration
                // Re-applied after the new layout params take effect, through a generation and
                // mode check.
                videoSurfaceView.post {
                    applySurfaceLayoutUpdate(
                        generation = generation,
                        playerView = playerView,
                        mode = mode,
                        videoSurfaceView = videoSurfaceView,
                        detectedVideoRatio = detectedVideoRatio,
                        layoutWidth = targetWidth,
                        layoutHeight = targetHeight
                    )
                }
            }
        }

        videoSurfaceView.requestLayout()
        DebugLog.d(TAG,
            "Surface layout applied for mode: $mode, container=${viewportWidth}x${viewportHeight}, surface=${targetWidth}x${targetHeight}, layoutRatio=${resolvedRatio}, videoRatio=${detectedVideoRatio ?: "none"}"
        )
    }

    /**
     * Applies the matrix again only if the source, the attached view and the scaling mode are
     * still those the task was created for.
     */
    internal fun applySurfaceLayoutUpdate(
        generation: Int,
        playerView: PlayerView,
        mode: ScalingMode,
        videoSurfaceView: View,
        detectedVideoRatio: Float?,
        layoutWidth: Int,
        layoutHeight: Int
    ) {
        if (generation != mediaGeneration || attachedPlayerView !== playerView || mode != currentScalingMode) {
            return
        }
        applyTextureTransform(videoSurfaceView as TextureView, mode, detectedVideoRatio, layoutWidth, layoutHeight)
    }

    /**
     * Scales relative to the contained size of the video inside the view. Example: 1920x1080 view
     * with 4:3 video is fitted to 1440x1080, so RATIO_4_3 uses max(1.333, 1) = 1.333 in both axes
     * and STRETCH uses 1.333 by 1.
     */
    private fun applyTextureTransform(
        textureView: TextureView,
        mode: ScalingMode,
        detectedVideoRatio: Float?,
        viewWidth: Int,
        viewHeight: Int
    ) {
        val transform = Matrix()
        // Without a valid size and ratio, an identity matrix is set so no old transform remains.
        if (viewWidth <= 0 || viewHeight <= 0 || detectedVideoRatio == null || detectedVideoRatio <= 0f) {
            textureView.setTransform(transform)
            return
        }

        val (fittedWidth, fittedHeight) = calculateContainSize(viewWidth, viewHeight, detectedVideoRatio)
        // Clamping to at least 1 keeps the divisions below from dividing by zero.
        val baseScaleX = fittedWidth.toFloat().coerceAtLeast(1f)
        val baseScaleY = fittedHeight.toFloat().coerceAtLeast(1f)
        val viewportWidth = viewWidth.toFloat()
        val viewportHeight = viewHeight.toFloat()
        val containerRatio = viewportWidth / viewportHeight
        val isSourceCloseToContainer = abs(detectedVideoRatio - containerRatio) <= MATCHING_RATIO_TOLERANCE

        val (scaleX, scaleY) = when (mode) {
            ScalingMode.FIT -> 1f to 1f
            ScalingMode.STRETCH -> (viewportWidth / baseScaleX) to (viewportHeight / baseScaleY)
            ScalingMode.ZOOM -> {
                val cropZoom = if (isSourceCloseToContainer) {
                    LETTERBOX_ZOOM_SCALE
                } else {
                    1f
                }
                cropZoom to cropZoom
            }
            ScalingMode.RATIO_4_3 -> {
                val uniformCoverScale = max(viewportWidth / baseScaleX, viewportHeight / baseScaleY)
                uniformCoverScale to uniformCoverScale
            }
        }

        // Scales about the view centre; an identity scale leaves the matrix empty.
        if (scaleX != 1f || scaleY != 1f) {
            transform.setScale(scaleX, scaleY, viewportWidth / 2f, viewportHeight / 2f)
        }
        textureView.setTransform(transform)
        textureView.invalidate()

        DebugLog.d(TAG,
            "Texture transform applied for mode: $mode, view=${viewWidth}x${viewHeight}, fitted=${fittedWidth}x${fittedHeight}, scale=${scaleX}x${scaleY}, videoRatio=$detectedVideoRatio"
        )
    }

    /**
     * Largest size with the given ratio that fits inside the container. Example: 1920x1080 with
     * ratio 1.333 gives 1440x1080, and ratio 2.39 gives 1920x803.
     */
    private fun calculateContainSize(containerWidth: Int, containerHeight: Int, aspectRatio: Float): Pair<Int, Int> {
        if (aspectRatio <= 0f) return containerWidth to containerHeight

        val containerRatio = containerWidth.toFloat() / containerHeight.toFloat()
        return if (aspectRatio > containerRatio) {
            containerWidth to (containerWidth / aspectRatio).toInt().coerceAtLeast(1)
        } else {
            (containerHeight * aspectRatio).toInt().coerceAtLeast(1) to containerHeight
        }
    }

    /**
     * Smallest size with the given ratio that covers the container. Example: 1920x1080 with ratio
     * 2.39 gives 2581x1080, and ratio 1.333 gives 1920x1440.
     */
    private fun calculateCoverSize(containerWidth: Int, containerHeight: Int, aspectRatio: Float): Pair<Int, Int> {
        if (aspectRatio <= 0f) return containerWidth to containerHeight

        val containerRatio = containerWidth.toFloat() / containerHeight.toFloat()
        return if (aspectRatio > containerRatio) {
            (containerHeight * aspectRatio).toInt().coerceAtLeast(containerWidth) to containerHeight
        } else {
            containerWidth to (containerWidth / aspectRatio).toInt().coerceAtLeast(containerHeight)
        }
    }

    private fun currentVideoAspectRatio(): Float {
        return currentVideoAspectRatioOrNull() ?: DEFAULT_ASPECT_RATIO
    }

    /**
     * Order of preference: the last valid reported size, then the first selected video track with
     * dimensions, then player.videoSize when shouldTrustPlayerVideoSize allows. Otherwise it
     * returns null.
     */
    private fun currentVideoAspectRatioOrNull(): Float? {
        // Usa o ultimo record real de dimensoes que o ExoPlayer reportou.
        lastReportedVideoSize?.let { captured ->
            videoAspectRatio(captured)?.let {
                DebugLog.d(TAG, "Ratio captured from lastReportedVideoSize: ${captured.width}x${captured.height}")
                return it
            }
        }

        val selectedVideoGroup = player.currentTracks.groups.firstOrNull { group ->
            group.type == C.TRACK_TYPE_VIDEO && group.isSelected
        }
        val selectedVideoFormat = selectedVideoGroup
            ?.let { group ->
                (0 until group.length)
                    .mapNotNull { trackIndex ->
                        if (group.isTrackSelected(trackIndex)) {
                            group.getTrackFormat(trackIndex)
                        } else {
                            null
                        }
                    }
                    .firstOrNull { format -> format.width > 0 && format.height > 0 }
            }

        selectedVideoFormat?.let { format ->
            DebugLog.d(TAG, "Ratio captured from tracks: ${format.width}x${format.height}")
            // Includes the pixel aspect, so anamorphic formats give their display ratio rather
            // than the raw storage ratio.
            return format.width * format.pixelWidthHeightRatio / format.height
        }

        if (shouldTrustPlayerVideoSize()) {
            val playerVideoSize = player.videoSize
            videoAspectRatio(playerVideoSize)?.let {
                DebugLog.d(TAG, "Ratio captured from player.videoSize: ${playerVideoSize.width}x${playerVideoSize.height}")
                return it
            }
        }

        return null
    }

    private fun shouldTrustPlayerVideoSize(): Boolean {
        // player.videoSize is read only outside a transition, after a frame, or when READY, so a
        // size left from the previous source is not used.
        return !isTransitioning || renderedFirstFrame || player.playbackState == Player.STATE_READY
    }

    /**
     * Returns null for a non-positive width, height or pixel aspect. Example: 720x576 with pixel
     * aspect 16/15 gives 720 × 1.0667 / 576 ≈ 1.333.
     */
    internal fun videoAspectRatio(videoSize: VideoSize): Float? {
        if (
            videoSize.width <= 0 ||
            videoSize.height <= 0 ||
            videoSize.pixelWidthHeightRatio <= 0f
        ) {
            return null
        }

        return videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    }

    private fun isFixedLayoutMode(mode: ScalingMode): Boolean {
        // These modes set their shape without the video ratio.
        return mode == ScalingMode.STRETCH || mode == ScalingMode.RATIO_4_3
    }

    /**
     * Breadth-first, so the shallowest TextureView or SurfaceView under the root is returned.
     */
    private fun findFirstVideoSurfaceView(root: View): View? {
        val queue = LinkedList<View>()
        queue.add(root)

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (current is TextureView || current is SurfaceView) {
                DebugLog.d(TAG, "Found video surface: ${current::class.simpleName}")
                return current
            }
            if (current is ViewGroup) {
                for (i in 0 until current.childCount) {
                    queue.add(current.getChildAt(i))
                }
            }
        }

        return null
    }

    private fun findFirstAspectRatioFrameLayout(
        root: View
    ): AspectRatioFrameLayout? {
        DebugLog.d(
            TAG,
            "Searching for AspectRatioFrameLayout starting from ${root::class.simpleName}"
        )

        return findAspectRatioFrameLayoutBFS(root)
    }

    /**
     * Breadth-first, so the AspectRatioFrameLayout closest to the root wins when several exist.
     */
    private fun findAspectRatioFrameLayoutBFS(root: View): AspectRatioFrameLayout? {
        val queue = LinkedList<View>()
        queue.add(root)

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()

            DebugLog.d(
                TAG,
                "Checking view: ${current::class.simpleName}, id=${current.id}"
            )

            if (current is AspectRatioFrameLayout) {
                DebugLog.d(TAG, "Found AspectRatioFrameLayout!")
                return current
            }

            if (current is ViewGroup) {
                for (i in 0 until current.childCount) {
                    queue.add(current.getChildAt(i))
                }
            }
        }

        DebugLog.w(TAG, "AspectRatioFrameLayout not found in view hierarchy")
        return null
    }

}
