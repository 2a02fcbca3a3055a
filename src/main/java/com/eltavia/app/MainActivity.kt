/*
 * Connects to RadioPlaybackService through a MediaController that is built asynchronously, and
 * drives RadioScreen from three Compose state values: playing, status and currentSong. Two sources
 * write currentSong, and the last write wins. One is a coroutine that polls an HTTP endpoint every
 * 15 seconds, and the other is the ICY stream metadata that the player reports. Button taps go
 * through togglePlayback, which does nothing useful until the controller has connected. Player
 * callbacks then update the state on the UI thread, and onDestroy detaches the listener before it
 * releases the controller future.
 */
/*
 * Draws the radio player screen in Jetpack Compose: a dark gradient backdrop, a header with a live
 * badge, cover art, the station title, a now-playing card, a round play button, a status line and
 * a footer. RadioScreen keeps no state of its own; the caller passes isPlaying, status and
 * currentSong, and is told about taps through onToggle, so playback logic stays with the caller
 * and each new value redraws the screen. The layout adapts only to available height:
 * BoxWithConstraints yields maxHeight, from which a compact flag and the cover size are derived.
 * The content column scrolls vertically, so it stays reachable when it is taller than the screen.
 */
package com.eltavia.app

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
        ).setListener(object : MediaController.Listener {
            // RadioPlaybackService passes the Metadata its player reports on as session extras.
            override fun onExtrasChanged(controller: MediaController, extras: Bundle) {
                extras.classLoader = Metadata::class.java.classLoader
                extras.getParcelable<Metadata>(RadioPlaybackService.METADATA)?.let(playerListener::onMetadata)
            }
        }).buildAsync()

        // The executor runs this callback on the UI thread, so it may write controller and status
        // directly. When the callback runs, get() does not block, but it throws if building the
        // controller failed.
        controllerFuture.addListener(
            {
                try {
                    controller = controllerFuture.get().also {
                        it.addListener(playerListener)
                        // A recreated screen shows the stream that the service still plays.
                        if (it.isPlaying) playerListener.onIsPlayingChanged(true)
                    }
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
                // Buffering and errors keep the status that their own callbacks wrote.
                if (isPlaying) status = "EN VIVO · RADIO MUSICA"
                else if (controller?.run { playerError == null && playbackState != Player.STATE_BUFFERING } == true) status = "PAUSADO"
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

/**
 * Used as the middle and last stops of the backdrop gradient.
 */
private val Night = Color(0xFF080B14)
/**
 * Shared accent for the logo ring, the word MUSICA, the note icon and the play button fill, so
 * changing it restyles all of them together.
 */
private val Aqua = Color(0xFF70E4DC)
/**
 * Muted colour for the tagline and the card label; the footer uses it at 80% alpha.
 */
private val SoftText = Color(0xFF8992A7)

/**
 * Renders purely from its parameters. onToggle is wired only to the round button. isPlaying only
 * chooses that button's glyph. status is shown as given under the button. currentSong is cut to
 * one line with an ellipsis.
 */
@Composable
private fun RadioScreen(
    isPlaying: Boolean,
    status: String,
    currentSong: String,
    onToggle: () -> Unit
) {
    // The background is applied before windowInsetsPadding, so the gradient is drawn at full size
    // behind the system bars. Only the content is then inset away from the bars and cutouts given
    // by safeDrawing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0B1020),
                        Night,
                        Night
                    )
                )
            )
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Center
    ) {
        // Sits inside the inset padding, so maxHeight is the usable height, not the full screen
        // height.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Short screens get tighter spacing and smaller headline text
            val compact = maxHeight < 760.dp
            // The cover is 31% of the usable height, clamped to 160–286dp. For example, 700dp
            // gives 217dp, 500dp gives 155dp, raised to 160dp, and 1000dp gives 310dp, lowered to
            // 286dp.
            val coverSize = (maxHeight * 0.31f).coerceIn(160.dp, 286.dp)
            // The padding comes after verticalScroll, so it is part of the scrolled content and
            // moves with it rather than staying fixed at the edges.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        horizontal = 28.dp,
                        vertical = if (compact) 10.dp else 24.dp
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Logo mark: a transparent circle with a 1dp Aqua border around a small black
                    // rounded square centred in a 38dp box.
                    Surface(
                        shape = CircleShape,
                        color = Color.Transparent,
                        border = BorderStroke(1.dp, Aqua)
                    ) {
                        Box(
                            modifier = Modifier.size(38.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(13.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(Color.Black)
                            )
                        }
                    }
                    Spacer(Modifier.width(11.dp))
                    Text(
                        text = "RADIO MUSICA",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                    // Takes all leftover width in the header, which pushes the live badge to the
                    // right edge whatever the title's width.
                    Spacer(Modifier.weight(1f))
                    // Clip comes before background so the translucent fill follows the pill shape.
                    // Padding comes after it, so the fill also covers the padded area.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(30.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF6BE0AD))
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            "EN VIVO",
                            color = Color(0xFFD1D5DF),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.5.sp
                        )
                    }
                }

                // Every vertical gap below has a compact and a normal value; together they let the
                // stack fit short screens without scrolling in most cases.
                Spacer(Modifier.height(if (compact) 18.dp else 42.dp))

                // Crop fills the square coverSize without distortion. Shadow is placed before clip
                // so the shadow is not clipped away, and both use the same 24dp radius so the
                // shadow follows the rounded corners.
                Image(
                    painter = painterResource(R.drawable.radio_cover),
                    contentDescription = "Ondas de sonido sobre un disco",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(coverSize)
                        .shadow(28.dp, RoundedCornerShape(24.dp))
                        .clip(RoundedCornerShape(24.dp))
                )

                Spacer(Modifier.height(if (compact) 18.dp else 31.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF6BE0AD))
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "TRANSMITIENDO AHORA",
                        color = Color(0xFFA7B2C3),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                }
                Spacer(Modifier.height(if (compact) 8.dp else 12.dp))
                // RADIO and MUSICA are separate Text lines so each can take its own colour. A line
                // height just 1sp above the font size and negative letter spacing keep the
                // wordmark tight.
                Text(
                    "RADIO",
                    color = Color.White,
                    fontSize = if (compact) 40.sp else 48.sp,
                    lineHeight = if (compact) 41.sp else 49.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-3).sp
                )
                Text(
                    "MUSICA",
                    color = Aqua,
                    fontSize = if (compact) 40.sp else 48.sp,
                    lineHeight = if (compact) 41.sp else 49.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-3).sp
                )
                Spacer(Modifier.height(if (compact) 7.dp else 10.dp))
                Text("Tu música. En cualquier lugar.", color = SoftText, fontSize = 13.sp)

                Spacer(Modifier.height(if (compact) 8.dp else 21.dp))

                // Now-playing card with a fixed 66dp height, so a long title never makes the card
                // grow.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(66.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.045f))
                        .padding(horizontal = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        modifier = Modifier
                            .size(35.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Aqua.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("♫", color = Aqua, fontSize = 19.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the text column only the width left after the icon and the
                    // trailing dot. This is what lets a long title be truncated instead of pushing
                    // the dot out of the row.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(
                            "AHORA SUENA",
                            color = SoftText,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.5.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        // No soft wrap and one line means any overflow ends in an ellipsis.
                        Text(
                            currentSong,
                            color = Color(0xFFE9EDF5),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF6BE0AD))
                    )
                }

                Spacer(Modifier.height(if (compact) 10.dp else 23.dp))

                // Passing onClick to Surface makes the whole 68dp circle the tap target and gives
                // it the Material click feedback. The shadow is drawn with the same CircleShape.
                Surface(
                    onClick = onToggle,
                    shape = CircleShape,
                    color = Aqua,
                    modifier = Modifier
                        .size(68.dp)
                        .shadow(16.dp, CircleShape)
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // While playing, the button shows five dark vertical bars. Otherwise it
                        // shows a play triangle.
                        if (isPlaying) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Fixed bar heights drawn as static rounded bars with 5dp between
                                // them; nothing here animates them.
                                listOf(12.dp, 28.dp, 20.dp, 30.dp, 13.dp).forEach { barHeight ->
                                    Box(
                                        modifier = Modifier
                                            .width(4.dp)
                                            .height(barHeight)
                                            .clip(CircleShape)
                                            .background(Color(0xFF082A2E))
                                    )
                                }
                            }
                        } else {
                            Text("▶", color = Color(0xFF042227), fontSize = 31.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }

                Spacer(Modifier.height(if (compact) 8.dp else 16.dp))

                // status is shown centred and unchanged, so any casing or wording comes from the
                // caller.
                Text(
                    text = status,
                    color = Color(0xFFC4CBD6),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.6.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(if (compact) 12.dp else 34.dp))

                // Footer text at 80% of SoftText's alpha, so it reads as quieter than the tagline
                // above.
                Text(
                    "RADIO MUSICA  /  SIEMPRE CONTIGO",
                    color = SoftText.copy(alpha = 0.8f),
                    fontSize = 8.sp,
                    letterSpacing = 1.4.sp
                )
            }
        }
    }
}
