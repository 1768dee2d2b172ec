// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. The buffer allocator; the stand-in allocates nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
