package br.com.torrevia.iptv

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * An AudioTrack that plays in step with Robolectric's clock, as a device's plays in real time.
 * Robolectric's own reports every frame it was given as played at once, so ExoPlayer, whose
 * position follows the track, may jump to the end of a stream. Use with `@Config(shadows = ...)`.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var played = 0L
    private var lastPoll = -1L

    @Implementation
    public override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && lastPoll >= 0) played += (now - lastPoll) * track.sampleRate / 1000
        lastPoll = now
        // A track plays no frame it wasn't given; a flush empties it.
        played = played.coerceAtMost(super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}
