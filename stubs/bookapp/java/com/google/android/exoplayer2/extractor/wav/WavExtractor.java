// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. The wav extractor (no samples are read): the duration comes from
// the header's byte rate and data size.
package com.google.android.exoplayer2.extractor.wav;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;

public final class WavExtractor implements Extractor {
    @Override
    public long readDurationMs(byte[] header, int length) {
        if (length < 12 || !tag(header, 0, "RIFF") || !tag(header, 8, "WAVE")) {
            return C.TIME_UNSET;
        }
        long byteRate = 0;
        for (long at = 12, size; at + 8 <= length; at += 8 + size + (size & 1)) {
            size = le(header, (int) at + 4);
            if (tag(header, (int) at, "fmt ") && at + 20 <= length) {
                byteRate = le(header, (int) at + 16);
            } else if (tag(header, (int) at, "data") && byteRate > 0) {
                return size * 1000 / byteRate;
            }
        }
        return C.TIME_UNSET;
    }

    private static boolean tag(byte[] b, int at, String tag) {
        for (int i = 0; i < 4; i++) {
            if (b[at + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static long le(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }
}
