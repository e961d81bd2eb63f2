/*
 * Builds a full-screen player view, an HLS source for the "url" extra over the app's own HTTP data
 * source, and a player that starts as soon as it is prepared. The player is released when the
 * screen is destroyed.
 */
package vn.lanlevia.android.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import bacsi.bibabo.R;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

import vn.lanlevia.configs.BHost;
import vn.lanlevia.network.LanleviaHttpDataSourceFactory;

/**
 * Plays the HLS stream of the "url" extra.
 */
public class ActivityVideoPlayer extends AppCompatActivity {

    private SimpleExoPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerView playerView = new PlayerView(this);
        setContentView(playerView);

        // The data source gets a user agent built from the app name, and the host base URL with a
        // trailing slash.
        LanleviaHttpDataSourceFactory dataSourceFactory = new LanleviaHttpDataSourceFactory(
                Util.getUserAgent(this, getString(R.string.app_name)), BHost.getHostUrl() + "/");
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(getIntent().getStringExtra("url"))));

        mPlayer = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(mPlayer);
        mPlayer.setMediaSource(mediaSource);
        mPlayer.prepare();
        // Play-when-ready makes playback begin once enough is buffered, with no user action.
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        mPlayer.release();
        super.onDestroy();
    }
}
