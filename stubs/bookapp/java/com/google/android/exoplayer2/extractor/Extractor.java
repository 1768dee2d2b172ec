// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. A container format reader; the stand-in reads no samples.
package com.google.android.exoplayer2.extractor;

public interface Extractor {
}
