// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. The player interface: its states and its listener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);
        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
        void onLoadingChanged(boolean isLoading);
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayerError(ExoPlaybackException error);
        void onPositionDiscontinuity();
    }

    void addListener(EventListener listener);
    void prepare(MediaSource mediaSource);
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    int getPlaybackState();
    void seekTo(long positionMs);
    void stop();
    void release();
    long getDuration();
    long getCurrentPosition();
}
