/*
 * Hosts an ExoPlayer behind a MediaSession that MainActivity's controller connects to. The session
 * is created in onCreate and released together with its player in onDestroy.
 */
package com.eltavia.app

import android.os.Bundle
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class RadioPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        mediaSession = MediaSession.Builder(this, player).build()
        // A MediaController gets no onMetadata callback, so each Metadata reaches the controllers
        // as session extras under METADATA.
        player.addListener(object : Player.Listener {
            override fun onMetadata(metadata: Metadata) {
                mediaSession?.setSessionExtras(Bundle().apply { putParcelable(METADATA, metadata) })
            }
        })
    }

    /**
     * Every controller receives the same session, and returning null would refuse the connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onDestroy() {
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    companion object {
        const val STREAM_URL = "https://radio.example:9108/;"
        const val METADATA = "metadata"
    }
}
