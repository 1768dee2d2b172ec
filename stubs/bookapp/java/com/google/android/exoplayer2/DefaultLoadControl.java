// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. The default buffering policy; the stand-in buffers nothing, so it only keeps the values.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public final class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, long bufferForPlaybackMs,
            long bufferForPlaybackAfterRebufferMs) {
    }
}
