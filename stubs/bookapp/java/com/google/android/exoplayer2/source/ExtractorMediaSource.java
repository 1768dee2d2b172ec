// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. A media source for a single file or stream, read through a DataSource.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri mUri;
    private final DataSource.Factory mDataSourceFactory;
    private final ExtractorsFactory mExtractorsFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
        mExtractorsFactory = extractorsFactory;
    }

    @Override
    public long openSource() throws IOException {
        DataSource source = mDataSourceFactory.createDataSource();
        try {
            source.open(mUri);
            // The extractors, in the factory's order, read the duration from the media's first bytes.
            byte[] header = new byte[4096];
            int length = 0;
            for (int n; length < header.length && (n = source.read(header, length, header.length - length)) != -1; ) {
                length += n;
            }
            for (Extractor extractor : mExtractorsFactory.createExtractors()) {
                long durationMs = extractor.readDurationMs(header, length);
                if (durationMs != C.TIME_UNSET) {
                    return durationMs;
                }
            }
            return C.TIME_UNSET;
        } finally {
            source.close();
        }
    }
}
