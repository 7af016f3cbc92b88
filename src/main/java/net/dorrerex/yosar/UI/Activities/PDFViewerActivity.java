/*
 * Shows a PDF downloaded over HTTP and, when the launching intent carries an audio path, plays
 * that audio in an embedded ExoPlayer under it. onCreate picks a theme from the intent's book
 * index, starts PdfDownloadTask with the token-suffixed PDF URL and, only if an audio path exists,
 * sets up the player view and sets hasAudio, which every player-related callback checks.
 * initializePlayer builds and prepares the player and releasePlayer tears it down; on API 23 and
 * below they pair with onResume/onPause, above it with onStart/onStop. updateResumePosition copies
 * play state, window and position into fields that outlive the player and go into the
 * saved-instance bundle, so the next initializePlayer seeks back there.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;

import io.paperdb.Paper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.R;

/**
 * Implements PlaybackPreparer so the player view's retry calls back into preparePlayback, and
 * VisibilityListener so the controller's show/hide is mirrored onto controlsRoot.
 */
public class PDFViewerActivity extends AppCompatActivity implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {
    PDFView pdfView;
    ProgressBar progressBar;
    /**
     * Stays false for PDF-only launches; playerView and controlsRoot are then never looked up, so
     * every lifecycle and key method checks this flag before touching them.
     */
    boolean hasAudio = false;

    private SharedPreferences userPrefs;

    private APIInterface apiInterface;
    /**
     * Shared by all instances of this activity and installed as the process-wide default handler
     * in onCreate, so cookies set by the server persist across connections.
     */
    private static final CookieManager sharedCookieManager = new CookieManager();
    private DataSource.Factory dataSourceFactory;

    static {
        sharedCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    // Audio Player
    private SimpleExoPlayer player;
    /**
     * Passed to setPlayWhenReady when a player is built, so a restored or re-created player
     * resumes in the same play/pause state.
     */
    private boolean autoPlay;

    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private MediaSource mediaSource;
    /**
     * Resume point; C.INDEX_UNSET here means none, and initializePlayer then prepares from the
     * start instead of seeking.
     */
    private int windowIndex;
    private long playbackPosition;

    private PlayerView playerView;
    private LinearLayout controlsRoot;

    /**
     * Turns renderer decoder-initialisation failures into specific messages and every other error
     * into the generic string; the first element of the returned pair is always 0.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException error) {
            String errorString = getString(R.string.error_generic);
            if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = error.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // Without codec info the message explains why no decoder was picked (query
                    // failure, no secure decoder, or none for the mime type); with it, the message
                    // names the codec that could not be instantiated.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }

    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // When playback finishes the controls row is shown; clearControlsView still runs on
            // every state change, ended or not.
            if (playbackState == Player.STATE_ENDED) {
                showControls();
            }

            clearControlsView();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // A stream that fell behind its live window is restarted: the resume point is cleared,
            // and because the player still exists initializePlayer only re-prepares the same
            // source from its default position.
            if (isBehindLiveWindow(error)) {
                resetPlaybackState();
                initializePlayer();
            } else {
                // For any other error the current position is kept, so a retry through
                // preparePlayback seeks back to where playback failed.
                updateResumePosition();
                clearControlsView();
                showControls();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Keeps the saved resume point current if the position jumps while an error is still
            // pending.
            if (player.getPlaybackError() != null) {
                updateResumePosition();
            }
        }
    }

    // Pdf downloading task
    private class PdfDownloadTask extends AsyncTask<String, Void, InputStream> {
        protected InputStream doInBackground(String... urls) {
            // Stays null when the response code is not 200 or the connection throws, and
            // onPostExecute receives that null. The body is read whole here, so the connection is
            // closed and released before the viewer gets its bytes.
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urls[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Any other status, such as 401 or 404, leaves inputStream null.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream body = new BufferedInputStream(urlConnection.getInputStream())) {
                        inputStream = new ByteArrayInputStream(Util.toByteArray(body));
                    }
                }
            }
            catch (IOException e) {
            }
            finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return inputStream;
        }

        protected void onPostExecute(InputStream result) {
            // A failed download has nothing to show: the spinner stops and the user is told.
            if (result == null) {
                progressBar.setVisibility(View.GONE);
                AppHelper.showErrorDialog(PDFViewerActivity.this, getString(R.string.unjnownError_text));
                return;
            }
            // The PDF view reads from the fully buffered bytes, so loading never touches the
            // network.
            PDFView.Configurator configurator = pdfView.fromStream(result);

            configurator.onLoad(new OnLoadCompleteListener() {
                @Override
                public void loadComplete(int docPages) {
                    progressBar.setVisibility(View.GONE);

                    // After loading, the page is zoomed to 2x and the view starts 2000 pixels in
                    // horizontally, matching the hint that the user has to scroll to see the
                    // answer.
                    pdfView.zoomTo(2f);
                    pdfView.moveTo(-2000, 0f);

                    // The hint shows until the user taps the snackbar action, which stores true
                    // under is_show_again; the default false means first-time users see it.
                    if (!userPrefs.getBoolean("is_show_again", false)) {
                        int duration = 5000;
                        Snackbar snackbar = Snackbar.make(pdfView, getString(R.string.scrollToSeeAnswer_text), Snackbar.LENGTH_SHORT);
                        snackbar.setAction(getString(R.string.dontShowAgain_text), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                userPrefs.edit().putBoolean("is_show_again", true).apply();
                            }
                        });

                        // setDuration overrides the LENGTH_SHORT given to make, so the hint stays
                        // for 5000 ms.
                        snackbar.setDuration(duration);
                        snackbar.show();
                    }
                }
            });

            configurator.load();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the activity's resources always resolve in English, whatever
        // the device locale.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (hasAudio) {
            // The player view gets key events first so media keys reach the controller; the
            // activity handles them only if it does not consume them.
            return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void preparePlayback() {
        if (hasAudio)
            initializePlayer();
    }

    /**
     * Chooses the media source from the content type inferred from the URI, or from the extension
     * when one is given; initializePlayer passes mp3, which infers TYPE_OTHER, so the progressive
     * branch is the one taken there.
     */
    private MediaSource createMediaSource(Uri uri, String extension) {
        int type = Util.inferContentType(uri, extension);
        switch (type) {
            case C.TYPE_DASH:
                DashMediaSource.Factory dashFactory = new DashMediaSource.Factory(dataSourceFactory);
                // The filtering parser gets null stream keys, so every representation in the
                // manifest is kept.
                dashFactory.setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null));
                return dashFactory.createMediaSource(uri);
            case C.TYPE_SS:
                SsMediaSource.Factory ssFactory = new SsMediaSource.Factory(dataSourceFactory);
                ssFactory.setManifestParser(new FilteringManifestParser<>(new SsManifestParser(), null));
                return ssFactory.createMediaSource(uri);
            case C.TYPE_HLS:
                HlsMediaSource.Factory builder = new HlsMediaSource.Factory(dataSourceFactory);
                builder.setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory());
                return builder.createMediaSource(uri);
            case C.TYPE_OTHER: // other (progressive)
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            default:
                // Reached for any other type code (RTSP).
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private void resetPlaybackState() {
        // A fresh state also turns auto-play on, so the first prepare starts playing at once.
        autoPlay = true;
        // C.INDEX_UNSET marks "no resume position", so initializePlayer skips the seek; the position
        // value is then never read.
        windowIndex = C.INDEX_UNSET;
        playbackPosition = C.TIME_UNSET;
    }

    private void initializePlayer() {
        // The player and its media source are built only when none exists; the seek and prepare
        // below run on every call, including retries and recovery from live-window errors.
        if (player == null) {
            Intent intent = getIntent();
            // Retrieve audio URL
            String audioUrl = intent.getStringExtra("audioUrl");
            String auth = "?token=" + userPrefs.getString("accessToken", "");

            // Exo-player
            Uri uri = Uri.parse("https://portal.example" + audioUrl);

            player = new SimpleExoPlayer.Builder(this).build();
            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(autoPlay);

            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);

            mediaSource = createMediaSource(uri, "mp3");
        }

        // With a stored resume point, the player seeks first and prepare is told not to reset the
        // position, otherwise the seek would be discarded; for example window 0 and position 42000
        // ms from a previous release resume 42 seconds in.
        boolean haveResumePosition = windowIndex != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(windowIndex, playbackPosition);
        }
        player.prepare(mediaSource, !haveResumePosition, false);
        clearControlsView();
    }

    private static boolean isBehindLiveWindow(ExoPlaybackException error) {
        if (error.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = error.getSourceException();
        // Walks the whole cause chain, so a wrapped BehindLiveWindowException still counts.
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void initLanguageSetting() {
        // Paper must be initialised before book() is read; when no language is stored yet, English
        // is written as the default.
        Paper.init(this);
        String language = Paper.book().read(getString(R.string.settings_language_key));
        if(language == null) {
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The position is captured before release because the player cannot be queried
            // afterwards; player and media source are cleared together so initializePlayer
            // rebuilds both.
            updateResumePosition();
            player.release();
            player = null;
            mediaSource = null;
        }
    }

    /**
     * Runs only when audio is present; the bundle keys read here must match the ones written in
     * onSaveInstanceState, and without a bundle the resume state is reset.
     */
    private void initPlayerView(Bundle savedInstanceState) {
        View rootView = findViewById(R.id.remote_pdf_root);
        rootView.setOnClickListener(this);
        controlsRoot = findViewById(R.id.pdf_controls_root);

        playerView = findViewById(R.id.pdf_player_view);
        playerView.setVisibility(View.VISIBLE);
        playerView.setControllerVisibilityListener(this);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.requestFocus();

        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
            autoPlay = savedInstanceState.getBoolean("auto_play");
            windowIndex = savedInstanceState.getInt("window");
            playbackPosition = savedInstanceState.getLong("position");
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            resetPlaybackState();
        }
    }

    private void showControls() {
        controlsRoot.setVisibility(View.VISIBLE);
    }

    private void clearControlsView() {
        // Every child view of the controls row is removed each time this runs.
        controlsRoot.removeAllViews();

        if (player == null) {
            return;
        }
    }

    private void updateResumePosition() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            windowIndex = player.getCurrentWindowIndex();
            // Clamped so the stored position is never negative.
            playbackPosition = Math.max(0, player.getContentPosition());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and screen recordings while the app's
        // secure-screen setting is on.
        if (AppHelper.isSecureScreenEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExampleApp"));

        // Installs the shared cookie manager as the default handler only when something else is
        // installed, so later instances do not replace it again.
        if (CookieHandler.getDefault() != sharedCookieManager) {
            CookieHandler.setDefault(sharedCookieManager);
        }

        int bookId = getIntent().getIntExtra("bookId", 0);
        // The theme has to be set before setContentView so the inflated views use it; a book index
        // outside 0 to 4 keeps the theme the activity already has.
        switch (bookId) {
            case 0:
                this.setTheme(R.style.GeometryTheme);
                break;
            case 1:
                this.setTheme(R.style.MathematicsTheme);
                break;
            case 2:
                this.setTheme(R.style.GeometryTheme);
                break;
            case 3:
                this.setTheme(R.style.IqTheme);
                break;
            case 4:
                this.setTheme(R.style.ProblemsTheme);
                break;
        }

        setContentView(R.layout.pdfviewer_activity);
        initLanguageSetting();

        // Action bar title
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("pdfTitle"));

        pdfView = findViewById(R.id.pdfViewer);
        progressBar = findViewById(R.id.pdf_progressbar);

        // PDF downloading and storing to pdf viewer
        apiInterface = RetrofitClient.getRetrofit().create(APIInterface.class);
        // userPrefs has to be assigned before the download starts, because loadComplete reads it
        // to decide whether to show the hint.
        userPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        // The access token is appended as a query string, so a pdfUrl of /files/a.pdf becomes the
        // portal host plus /files/a.pdf?token= followed by the stored token, or nothing when none
        // is stored.
        String auth = "?token=" + userPrefs.getString("accessToken", "");
        String fullUrl = "https://portal.example" + intent.getStringExtra("pdfUrl") + auth;
        String audioUrl = "https://portal.example" + intent.getStringExtra("audioUrl");

        PdfDownloadTask downloadTask = new PdfDownloadTask();
        downloadTask.execute(fullUrl);

        // hasAudio is set here, before onStart and onResume run, so those callbacks already see it
        // and create the player.
        if (intent.getStringExtra("audioUrl") != null) {
            initPlayerView(savedInstanceState);
            hasAudio = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (hasAudio) {
            // On API 23 and below the player is released on pause; from API 24 the activity can
            // stay visible while paused in multi-window mode, so there the release waits for
            // onStop.
            if (Util.SDK_INT <= Build.VERSION_CODES.M) {
                if (playerView != null) {
                    playerView.onPause();
                }
                releasePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (hasAudio) {
            // On API 23 and below the player is built here; on newer versions onStart normally
            // builds it, and this only covers a resume that finds no player.
            if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
                initializePlayer();
                if (playerView != null) {
                    playerView.onResume();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only audio sessions store playback state, and the resume point is refreshed from the
        // live player before it is written.
        if (hasAudio) {
            updateResumePosition();
            outState.putParcelable("track_selector_parameters", trackSelectorParameters);
            outState.putBoolean("auto_play", autoPlay);
            outState.putInt("window", windowIndex);
            outState.putLong("position", playbackPosition);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (hasAudio) {
            // From API 24 the player lives from onStart to onStop, so it keeps playing while the
            // activity is visible but not focused.
            if (Util.SDK_INT > Build.VERSION_CODES.M) {
                initializePlayer();
                if (playerView != null) {
                    playerView.onResume();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (hasAudio) {
            if (Util.SDK_INT > Build.VERSION_CODES.M) {
                if (playerView != null) {
                    playerView.onPause();
                }
                releasePlayer();
            }
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
        // Keeps the controls row in step with the player controller's visibility.
        if (hasAudio)
            controlsRoot.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {

    }
}
