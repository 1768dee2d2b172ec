// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. Makes sources that read local files.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

public final class FileDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            public long open(Uri uri) throws FileNotFoundException {
                File file = new File(uri.getPath());
                if (!file.isFile() || !file.canRead()) {
                    throw new FileNotFoundException(uri.getPath());
                }
                return file.length();
            }

            public void close() {
            }
        };
    }
}
