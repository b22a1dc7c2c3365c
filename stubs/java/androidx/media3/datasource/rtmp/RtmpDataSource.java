// Stand-in for media3's RTMP data source (androidx.media3:media3-datasource-rtmp, not served; the
// real one reads RTMP through a native librtmp). There is no RTMP network here: open() fails with
// an IOException (a DataSourceException, reason "network connection failed"), which the player
// reports as a playback error.
package androidx.media3.datasource.rtmp;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

public final class RtmpDataSource extends BaseDataSource {

    public static final class Factory implements DataSource.Factory {
        @Override
        public RtmpDataSource createDataSource() {
            return new RtmpDataSource();
        }
    }

    @Nullable
    private Uri uri;

    public RtmpDataSource() {
        super(/* isNetwork= */ true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        // Media3's own RtmpDataSource connects here, then calls transferStarted and returns; this
        // stub never does either, so transfer listeners see initializing only.
        throw new DataSourceException("No RTMP connection to " + dataSpec.uri,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException("RtmpDataSource is not open");
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        uri = null;
    }
}
