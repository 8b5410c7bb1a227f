package com.google.android.exoplayer2

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import java.util.concurrent.CopyOnWriteArrayList

// Stand-in for the video player library's SimpleExoPlayer (ExoPlayer 2.9/2.10 API). A media decoder
// and renderer are not rebuilt: prepare() only opens the source's URI on a background thread,
// through the data sources that built the source, and then, on the main looper, tells every
// listener STATE_READY when it answered or onPlayerError when it did not. Listeners added after
// prepare() are told too, since the list is read when the result is delivered. stop() drops a
// pending result and returns to STATE_IDLE; release() also forgets the listeners.
class SimpleExoPlayer internal constructor(private val trackSelector: DefaultTrackSelector) : Player {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.EventListener>()

    /** Bumped by every prepare() and stop(); a result from an older preparation is dropped. */
    private var preparation = 0

    override var playWhenReady: Boolean = false

    var playbackState: Int = Player.STATE_IDLE
        private set

    override fun addListener(listener: Player.EventListener) {
        listeners.addIfAbsent(listener)
    }

    fun prepare(mediaSource: BaseMediaSource) {
        val id = ++preparation
        playbackState = Player.STATE_BUFFERING
        val loader = Thread({
            val error: Exception? = try {
                mediaSource.open()
                null
            } catch (e: Exception) {
                e
            }
            mainHandler.post { deliver(id, error) }
        }, "SimpleExoPlayer-loader")
        loader.isDaemon = true
        loader.start()
    }

    private fun deliver(id: Int, error: Exception?) {
        if (id != preparation) return
        if (error == null) {
            playbackState = Player.STATE_READY
            for (listener in listeners) listener.onPlayerStateChanged(playWhenReady, Player.STATE_READY)
        } else {
            playbackState = Player.STATE_IDLE
            val exception = ExoPlaybackException(error)
            for (listener in listeners) listener.onPlayerError(exception)
        }
    }

    override fun stop() {
        preparation++
        playbackState = Player.STATE_IDLE
    }

    fun release() {
        stop()
        listeners.clear()
    }
}
