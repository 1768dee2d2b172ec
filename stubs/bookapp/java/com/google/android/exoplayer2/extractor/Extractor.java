// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. A container format reader; the stand-in reads no samples.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;

public interface Extractor {
    /** Stand-in only: the duration in ms that the media's first bytes give, or C.TIME_UNSET if they are not of this format. */
    default long readDurationMs(byte[] header, int length) {
        return C.TIME_UNSET;
    }
}
