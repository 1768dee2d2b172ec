// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. A source of media for the player.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Stand-in only: opens the media once to check that it can be read; returns its duration in ms or C.TIME_UNSET. */
    long openSource() throws IOException;
}
