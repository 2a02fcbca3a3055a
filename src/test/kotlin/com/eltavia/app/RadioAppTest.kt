package com.eltavia.app

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Each test starts the app as Android does: the service's own binder is what MainActivity's
 * controller binds, and the screen is read and tapped through its Compose semantics. The radio
 * server is the stand-in stubs/RadioServer.java, run as its own process.
 */
@RunWith(RobolectricTestRunner::class)
class RadioAppTest {
    private val application = RuntimeEnvironment.getApplication()
    private val component = ComponentName(application, RadioPlaybackService::class.java)
    /**
     * Shared with the server process, which rereads it on each request, so writing to it changes
     * the title on air mid-test.
     */
    private val playlist = File.createTempFile("playlist", ".txt")
    /**
     * Null whenever no server runs, so stopRadio can run twice, once in a test and again in stop.
     */
    private var radio: Process? = null
    /**
     * Stays null for an unbindable start and is set to null by a test that destroys the service
     * itself, so stop does not destroy it a second time.
     */
    private var service: ServiceController<RadioPlaybackService>? = null
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * Read by the decoder on every frame; once true, the next decode throws and playback fails
     * while it plays.
     */
    private var decoderFails = false

    @Before
    fun registerMp3Decoder() {
        // The device's decoders are the host's part: this one turns each MP3 frame into silence.
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG) }
        // The codec list entry and the decoder below share the name "mp3.decoder", so a lookup by
        // MIME type finds a codec that can actually be created.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
            ).build()
        )
        ShadowMediaCodec.addDecoder("mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 4608) { input, output ->
            check(!decoderFails) { "the decoder failed" }
            // Marks the whole input buffer as consumed, so each frame is taken only once.
            input.position(input.limit())
            output.put(ByteArray(2304))
        })
        // Drops decoder lists cached by an earlier test, so this test's codec list is queried
        // again.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @After
    fun stop() {
        // activity is lateinit and unset when a test fails before startApp.
        if (::activity.isInitialized) activity.destroy()
        service?.destroy()
        stopRadio()
        // Compose's dispatcher outlives the test: what it has scheduled must run before the looper is reset.
        ShadowLooper.idleMainLooper(1, SECONDS)
        MediaCodecUtil.clearDecoderInfoCache()
    }

    private fun startRadio(vararg titles: String) {
        // Writes one title per line; with no titles the file is empty and the server reports
        // nothing on air.
        playlist.writeText(titles.joinToString("\n"))
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Each title stays on air for 600 seconds, so with one title it never changes during a
        // test.
        radio = ProcessBuilder(java, "stubs/RadioServer.java", playlist.path, "600")
            .redirectErrorStream(true).redirectOutput(File("target/radio-stand-in.log")).start()
        // Tries up to 200 times, 100 ms apart, which is about 20 seconds. A plain TCP connect is
        // enough to show the server is listening.
        repeat(200) {
            try {
                Socket("127.0.0.1", 9108).close()
                return
            } catch (_: Exception) {
                Thread.sleep(100)
            }
        }
        fail("the radio stand-in did not start")
    }

    private fun stopRadio() {
        // Waits for the process to exit so the port is free before the next test starts the server
        // again.
        radio?.run { destroy(); waitFor() }
        radio = null
    }

    private fun startApp(bindable: Boolean = true) {
        if (bindable) {
            service = Robolectric.buildService(RadioPlaybackService::class.java).create()
            // Hands the activity's bind request the binder of an in-process service, so its
            // controller talks to a real session.
            shadowOf(application).setComponentNameAndServiceForBindService(
                component, service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
            )
        } else {
            // Makes binding fail, which the screen shows as a failed connection.
            shadowOf(application).declareComponentUnbindable(component)
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Delivers the connection callbacks that setup queued.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first search of the view tree; the first view that is a Compose root wins.
     */
    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::composeRoot)

    private fun nodes(): List<SemanticsNode> =
        composeRoot(activity.get().window.decorView)!!.semanticsOwner.getAllSemanticsNodes(false)

    private fun texts(): List<String> =
        nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun tap() {
        // single throws unless exactly one node on the screen is clickable.
        nodes().single { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        ShadowLooper.idleMainLooper()
    }

    private fun player() = service!!.get().sessions.single().player as ExoPlayer

    /** Runs the app's clock in steps of [step] ms until [condition] holds. */
    private fun waitFor(what: String, step: Long = 100, condition: () -> Boolean) {
        // 300 steps at the default 100 ms cover 30 s of app time. Each step also sleeps 20 ms of
        // real time so the server process and network threads can make progress.
        repeat(300) {
            if (condition()) return
            ShadowLooper.idleMainLooper(step, MILLISECONDS)
            Thread.sleep(20)
        }
        fail("no $what; the screen shows ${texts()}")
    }

    /** Runs the app's clock to its next poll and lets the request finish. */
    private fun nextPoll() {
        // Advances the app's clock by 15 s, then gives the request one real second to finish, then
        // delivers its result.
        ShadowLooper.idleMainLooper(15, SECONDS)
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper()
    }

    private fun playLive() {
        tap()
        // The connecting label must appear at once, before any network reply.
        assertTrue(texts().contains("CONECTANDO…"))
        waitFor("live stream") { texts().contains("EN VIVO · RADIO MUSICA") }
        assertFalse(texts().contains("▶"))
    }

    @Test
    fun opensOnRadioScreen() {
        startRadio()
        startApp()
        assertTrue(texts().containsAll(listOf("LISTO PARA ESCUCHAR", "Esperando canción…", "AHORA SUENA", "▶")))
        assertTrue(nodes().any { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Ondas de sonido sobre un disco")
        })
    }

    @Test
    fun showsWhenThePlayerCannotBeReached() {
        // No server is started; the failure comes from binding alone.
        startApp(bindable = false)
        waitFor("failed connection") { texts().contains("NO SE PUDO CONECTAR") }
        tap()
        assertTrue(texts().contains("CONECTANDO…"))
    }

    @Test
    fun playsTheLiveStream() {
        startRadio("Uno")
        startApp()
        playLive()
        val item = player().currentMediaItem!!
        assertEquals(RadioPlaybackService.STREAM_URL, item.localConfiguration!!.uri.toString())
        assertEquals("RADIO MUSICA", item.mediaMetadata.title)
        assertEquals("En vivo", item.mediaMetadata.artist)
        // A recreated screen shows the stream that the service still plays.
        activity.recreate()
        waitFor("recreated screen") { texts().contains("EN VIVO · RADIO MUSICA") }
        assertFalse(texts().contains("▶"))
    }

    @Test
    fun pausesAndReopensTheStream() {
        startRadio("Uno")
        startApp()
        playLive()
        // Only transitions after the pause are recorded, so the last item is the one the resumed
        // playback opened.
        val items = mutableListOf<MediaItem?>()
        player().addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                items += mediaItem
            }
        })
        tap()
        waitFor("pause") { texts().containsAll(listOf("PAUSADO", "▶")) }
        assertFalse(player().isPlaying)
        playLive()
        assertEquals(RadioPlaybackService.STREAM_URL, items.last()!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun showsAFailedStreamAndTriesAgain() {
        startApp()
        tap()
        // Steps of 1000 ms give up to 300 s of app time for the connection to the missing server
        // to fail.
        waitFor("stream failure", step = 1000) { texts().containsAll(listOf("NO SE PUDO CONECTAR", "▶")) }
        startRadio("Uno")
        playLive()
        // A stream that fails while it plays shows its failure, not a pause.
        decoderFails = true
        waitFor("failure while playing") { texts().containsAll(listOf("NO SE PUDO CONECTAR", "▶")) }
    }

    @Test
    fun pollsTheSongOnAir() {
        startRadio("Uno")
        startApp()
        waitFor("first title") { texts().contains("Uno") }
        playlist.writeText("Dos")
        nextPoll()
        waitFor("next title") { texts().contains("Dos") }
        // An empty body, then a failed request, keep the title shown.
        playlist.writeText("")
        nextPoll()
        stopRadio()
        nextPoll()
        assertTrue(texts().contains("Dos"))
    }

    @Test
    fun showsTheStreamTitle() {
        startRadio()
        startApp()
        playLive()
        // Metadata only arrives in stream blocks after every 4096 audio bytes. Steps of 10 ms
        // catch the first block, which carries a blank title while the playlist is empty.
        waitFor("blank stream title", step = 10) {
            service!!.get().sessions.single().sessionExtras.containsKey(RadioPlaybackService.METADATA)
        }
        assertTrue(texts().contains("Esperando canción…"))
        // The new title reaches the card from the reopened stream, before the next poll.
        playlist.writeText("Tres")
        // Pauses and then plays again, so a new connection is opened and its first metadata block
        // carries "Tres".
        tap()
        tap()
        waitFor("stream title", step = 10) { texts().contains("Tres") }
    }

    @Test
    fun servesOneSessionInTheForeground() {
        startRadio("Uno")
        startApp()
        playLive()
        // A second controller for the same component reaches the same session through the binder
        // set up in startApp.
        val other = MediaController.Builder(application, SessionToken(application, component)).buildAsync()
        waitFor("second controller") { other.isDone }
        val session = service!!.get().sessions.single()
        assertEquals(session.token, other.get().connectedToken)
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        assertFalse(shadowOf(service!!.get()).isForegroundStopped)
        MediaController.releaseFuture(other)
        // Kept before service is set to null, so the released player and the empty session list
        // can still be checked.
        val destroyed = service!!.get()
        service!!.destroy()
        service = null
        assertTrue((session.player as ExoPlayer).isReleased)
        assertTrue(destroyed.sessions.isEmpty())
    }
}
