package vn.lanlevia.network;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A factory of {@link DefaultHttpDataSource} instances that sets a fixed Referer header.
 */
public final class LanleviaHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final String userAgent;
    private final String referer;
    private final TransferListener listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    /**
     * @param userAgent The User-Agent string that should be used.
     */
    public LanleviaHttpDataSourceFactory(String userAgent, String defaultReferer) {
        // Creates sources with no transfer listener.
        this(userAgent, defaultReferer, null);
    }

    /**
     * @param userAgent The User-Agent string that should be used.
     * @param listener An optional listener.
     */
    public LanleviaHttpDataSourceFactory(String userAgent, String defaultReferer, TransferListener listener) {
        // Uses ExoPlayer's default timeouts and does not follow redirects between HTTP and HTTPS.
        this(userAgent, defaultReferer, listener, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false);
    }

    /**
     * @param userAgent The User-Agent string that should be used.
     * @param listener An optional listener.
     * @param connectTimeoutMillis The connection timeout, in milliseconds.
     * @param readTimeoutMillis The read timeout, in milliseconds.
     * @param allowCrossProtocolRedirects Whether cross-protocol redirects (i.e. redirects from HTTP
     *     to HTTPS and vice versa) are enabled.
     */
    public LanleviaHttpDataSourceFactory(String userAgent, String defaultReferer, TransferListener listener,
                                       int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.referer = defaultReferer;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected DefaultHttpDataSource createDataSourceInternal(
            HttpDataSource.RequestProperties defaultRequestProperties) {
        // No content-type predicate is set, so responses are not filtered by content type.
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(
                userAgent,
                connectTimeoutMillis,
                readTimeoutMillis,
                allowCrossProtocolRedirects,
                defaultRequestProperties);
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        // Set per source on top of the default request properties, so every request from this
        // factory carries this Referer.
        dataSource.setRequestProperty("Referer", referer);
        return dataSource;
    }
}
