// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API. Makes sources that read local files.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private FileInputStream mInput;

            public long open(Uri uri) throws FileNotFoundException {
                File file = new File(uri.getPath());
                if (!file.isFile() || !file.canRead()) {
                    throw new FileNotFoundException(uri.getPath());
                }
                mInput = new FileInputStream(file);
                return file.length();
            }

            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return mInput.read(buffer, offset, readLength);
            }

            public void close() throws IOException {
                if (mInput != null) {
                    mInput.close();
                }
            }
        };
    }
}
