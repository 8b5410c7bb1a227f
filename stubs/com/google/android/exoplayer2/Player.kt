package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

// Stand-in for the video player library's Player interface (ExoPlayer 2.9/2.10 API), written
// from this app's calls: the play-when-ready flag, stop, listeners and the states it reports.
interface Player {

    var playWhenReady: Boolean

    fun addListener(listener: EventListener)

    fun stop()

    /** Every method has an empty default; the stand-in calls onPlayerStateChanged and onPlayerError. */
    interface EventListener {
        fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}
        fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
        fun onLoadingChanged(isLoading: Boolean) {}
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onRepeatModeChanged(repeatMode: Int) {}
        fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        fun onPlayerError(error: ExoPlaybackException) {}
        fun onPositionDiscontinuity(reason: Int) {}
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        fun onSeekProcessed() {}
    }

    companion object {
        /** Nothing prepared, or stopped, or failed. */
        const val STATE_IDLE = 1
        /** Prepared and waiting for the source to answer. */
        const val STATE_BUFFERING = 2
        /** The source answered. */
        const val STATE_READY = 3
    }
}
