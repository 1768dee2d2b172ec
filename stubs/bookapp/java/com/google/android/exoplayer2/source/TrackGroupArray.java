// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. The tracks of the media.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
