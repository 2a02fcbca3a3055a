/*
 * Connects to RadioPlaybackService through a MediaController that is built asynchronously, and
 * drives RadioScreen from three Compose state values: playing, status and currentSong. Two sources
 * write currentSong, and the last write wins. One is a coroutine that polls an HTTP endpoint every
 * 15 seconds, and the other is the ICY stream metadata that the player reports. Button taps go
 * through togglePlayback, which does nothing useful until the controller has connected. Player
 * callbacks then update the state on the UI thread, and onDestroy detaches the listener before it
 * releases the controller future.
 */
package com.eltavia.app

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Stays null until the future completes successfully, and togglePlayback treats null as still
     * connecting.
     */
    private var controller: MediaController? = null
    /**
     * This is lateinit, so onDestroy checks isInitialized before it releases the future.
     */
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    /**
     * Each write to these states recomposes RadioScreen.
     */
    private var playing by mutableStateOf(false)
    private var status by mutableStateOf("LISTO PARA ESCUCHAR")
    private var currentSong by mutableStateOf("Esperando canción…")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        controllerFuture = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, RadioPlaybackService::class.java))
        ).buildAsync()

        // The executor runs this callback on the UI thread, so it may write controller and status
        // directly. When the callback runs, get() does not block, but it throws if building the
        // controller failed.
        controllerFuture.addListener(
            {
                try {
                    controller = controllerFuture.get().also { it.addListener(playerListener) }
                } catch (_: Exception) {
                    status = "NO SE PUDO CONECTAR"
                }
            },
            { command -> runOnUiThread(command) }
        )

        // Poll the server for the current song title while the activity is alive
        lifecycleScope.launch {
            // The loop ends when lifecycleScope is cancelled on destroy. A failed fetch returns
            // null and keeps the previous title, so with both 5 s timeouts plus the 15 s delay,
            // attempts are at most about 25 s apart.
            while (isActive) {
                fetchCurrentSong()?.let { currentSong = it }
                delay(15_000)
            }
        }

        setContent {
            MaterialTheme {
                RadioScreen(
                    playing,
                    status,
                    currentSong,
                    ::togglePlayback
                )
            }
        }
    }

    /**
     * Does the blocking request on the IO dispatcher and returns the trimmed body. It returns null
     * for an empty body or for any exception, including timeouts and error status codes, where
     * inputStream throws.
     */
    private suspend fun fetchCurrentSong(): String? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL("https://radio.example:9108/currentsong?sid=1")
                .openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("User-Agent", "RADIO MUSICA Android")
            connection.inputStream.bufferedReader().use { it.readText().trim() }
                .takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        } finally {
            // Runs on both success and failure; connection is still null if openConnection itself
            // threw.
            connection?.disconnect()
        }
    }

    private fun togglePlayback() {
        // A tap before the controller connects only changes the status; it is not queued.
        val player = controller ?: run {
            status = "CONECTANDO…"
            return
        }

        if (player.isPlaying) {
            player.pause()
            status = "PAUSADO"
        } else {
            // Resuming rebuilds the item instead of calling play on the paused one. Stop and
            // clearMediaItems drop the old buffer, so playback opens STREAM_URL again.
            status = "CONECTANDO…"
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(
                MediaItem.Builder()
                    .setUri(RadioPlaybackService.STREAM_URL)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle("RADIO MUSICA")
                            .setArtist("En vivo")
                            .build()
                    )
                    .build()
            )
            // play only requests playback, so isPlaying, and the listener's status with it,
            // changes once enough data has buffered.
            player.prepare()
            player.play()
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            runOnUiThread {
                playing = isPlaying
                status = if (isPlaying) "EN VIVO · RADIO MUSICA" else "PAUSADO"
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Only buffering is reported here; other states leave status to onIsPlayingChanged and
            // onPlayerError.
            if (playbackState == Player.STATE_BUFFERING) {
                runOnUiThread { status = "CONECTANDO…" }
            }
        }

        override fun onMetadata(metadata: Metadata) {
            // Takes the first non-blank ICY title among the entries; if none exists, the method
            // returns without touching currentSong.
            val title = (0 until metadata.length())
                .mapNotNull { index -> metadata[index] as? IcyInfo }
                .mapNotNull { it.title?.trim()?.takeIf { title -> title.isNotEmpty() } }
                .firstOrNull() ?: return

            runOnUiThread { currentSong = title }
        }

        // After an error isPlaying is false, so the next tap takes togglePlayback's rebuild path.
        override fun onPlayerError(error: PlaybackException) {
            runOnUiThread {
                playing = false
                status = "NO SE PUDO CONECTAR"
            }
        }
    }

    override fun onDestroy() {
        // The listener is removed first so that no callback writes state after destruction.
        // releaseFuture releases a connected controller or cancels a pending connection.
        controller?.removeListener(playerListener)
        if (::controllerFuture.isInitialized) {
            MediaController.releaseFuture(controllerFuture)
        }
        super.onDestroy()
    }
}
