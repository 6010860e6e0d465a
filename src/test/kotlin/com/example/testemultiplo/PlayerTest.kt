package com.example.testemultiplo

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.Surface
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.StreamType
import com.example.testemultiplo.player.PlayerLoader
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.stubs.ShadowFetchingWebView
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** J10 and J16: a title's players become streams, are played with fallback, and small video is sharpened. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFetchingWebView::class])
class PlayerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val base get() = Stubs.server.baseUrl

    @Before
    fun setUp() {
        Stubs.server
        Stubs.clearSavedSession()
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @After
    fun tearDown() {
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @Test
    fun loaderTurnsEachPlayerTypeIntoStreams() {
        val batches = mutableListOf<List<StreamSource>>()
        val all = CoroutineScope(Dispatchers.IO).async { PlayerLoader(context).loadStreams(1001, true) { batches += it } }
        waitUntil(60_000, "streams of every player") { all.isCompleted }
        val key = "movie-1001"
        assertEquals(
            listOf(
                "$base/streams/$key/master.m3u8" to StreamType.HLS, // megaflix (page's video source)
                "$base/streams/$key/master.m3u8" to StreamType.HLS, // embedplayer (getVideo securedLink)
                "$base/streams/$key/clip.mp4" to StreamType.MP4,    // redeflixapi (the URL itself)
                "$base/mixdrop/v2/$key.mp4" to StreamType.MP4,      // mixdrop (page's /v2/ mp4)
            ),
            batches.map { it.single().let { s -> s.url to s.type } },
        )
        assertEquals(batches.flatten(), all.getCompleted())
    }

    @Test
    fun managerPlaysMp4AndHlsAndFallsBackFromABrokenSource() {
        val pm = PlayerManager(context)
        val broken = StreamSource(url = "$base/streams/movie-9999/clip.mp4", type = StreamType.MP4)
        val mp4 = StreamSource(url = "$base/streams/movie-1001/clip.mp4", type = StreamType.MP4)
        var ready = false
        pm.playWithFallback(listOf(broken, mp4), onSuccess = { ready = true })
        waitUntil(20_000, "MP4 after the broken source") { ready && pm.player.playbackState == Player.STATE_READY }
        assertEquals(mp4.url, pm.player.currentMediaItem!!.localConfiguration!!.uri.toString())

        pm.play(StreamSource(url = "$base/streams/movie-1001/master.m3u8", type = StreamType.HLS))
        waitUntil(20_000, "HLS ready") { pm.player.playbackState == Player.STATE_READY }
        assertTrue(!pm.isFinalError)
        pm.release()
    }

    /** J16: followed through the code; a stand-in decoder reports the clip at 90p, then "decodes" it at 1080p. */
    @Test
    fun sharpenEffectOnlyForVideoOf720pOrLess() {
        val codec = ScalingDecoder()
        ShadowLog.stream = System.out // DEBUG
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.decoder").setIsSoftwareOnly(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileBaseline; level = CodecProfileLevel.AVCLevel51 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        ShadowMediaCodec.addDecoder("stand-in.avc.decoder", ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, codec))
        val pm = PlayerManager(context)
        pm.player.setVideoSurface(Surface(SurfaceTexture(0)))
        val clip = StreamSource(url = "$base/streams/movie-1001/clip.mp4", type = StreamType.MP4)
        val sharpened = { ShadowLog.getLogsForTag("PLAYER").any { it.msg.startsWith("Ativando aprimoramento") } }

        for ((height, expected) in listOf(1080 to false, 0 to true)) {
            codec.height = height
            ShadowLog.clear()
            pm.play(clip)
            waitUntil(20_000, "video size of $height") { pm.player.videoSize.height == (if (height == 0) 90 else height) }
            waitUntil(20_000, "ready after the size") { pm.player.playbackState == Player.STATE_READY }
            assertEquals("sharpen for ${pm.player.videoSize.height}p", expected, sharpened())
        }
        pm.release()
    }

    /** Copies input to output; with [height] set, reports that output size (16:9) as an upscaling decoder would. */
    class ScalingDecoder : ShadowMediaCodec.CodecConfig.Codec {
        @Volatile var height = 0
        override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            if (height > 0) { format.setInteger(MediaFormat.KEY_WIDTH, height * 16 / 9); format.setInteger(MediaFormat.KEY_HEIGHT, height) }
        }
    }
}
