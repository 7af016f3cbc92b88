/*
 * Plays one video in a full-screen ExoPlayer view and remembers where the viewer stopped. The
 * intent's video_id and video_url pick the video. preparePlayer builds the stream address from the
 * url path and the accessToken in the userInfo preferences, then seeks to a position read from the
 * VideoStartPositions content provider. Lifecycle callbacks create and release the player:
 * onResume and onPause at API 23 or below, onStart and onStop above it. Each release writes the
 * position back as an insert or an update. A listener rebuilds a row of track, speed,
 * picture-in-picture and close buttons, and a time-tick receiver and onResume finish the activity
 * whenever AppHelper.blockIfMirroring returns true.
 */
package net.dorrerex.yosar.UI.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.ui.PlayerControlView;

import io.paperdb.Paper;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.DataBase.YosContract;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.R;

/**
 * An activity that plays media using {@link SimpleExoPlayer}.
 */
public class PlayerActivity extends Activity implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {

    // Saved instance state keys.
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    /**
     * Static, so one manager serves every instance. The static block sets its policy once, and
     * onCreate installs it as the process-wide CookieHandler default.
     */
    private static final CookieManager cookieManager = new CookieManager();
    private PlayerView playerView;
    private LinearLayout controlsLayout;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Compared by reference in onTracksChanged, so the unsupported-track toasts appear once for
     * each new track group array. It is cleared whenever a new player is built.
     */
    private TrackGroupArray lastSeenTrackGroups;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    /**
     * C.INDEX_UNSET means there is no resume point; otherwise preparePlayer seeks to this window
     * at resumePosition. Filled by saveStateFromPlayer and restored from the saved-instance
     * bundle.
     */
    private int resumeWindow;
    private long resumePosition;
    /**
     * Stays -1 until onStart or onNewIntent reads the video_id extra. It is the key for the row in
     * the positions provider.
     */
    private int videoId;
    /**
     * Index into the option list of showSpeedDialog. The constructor's value 3 is the " 1x" entry,
     * so the dialog first opens with normal speed checked.
     */
    private int speedIndex;
    /**
     * Position in milliseconds from the provider row. It is applied only when a brand-new player
     * has no resume point.
     */
    private long savedPosition;
    private SharedPreferences userPreferences;
    /**
     * Set when a speed item is tapped, but handed to the player only when OK is pressed.
     */
    private PlaybackParameters playbackParameters;
    private BroadcastReceiver timeTickReceiver;
    private IntentFilter timeTickFilter;
    private boolean autoPlay;
    /**
     * Chooses between updatePlaybackPosition and insertPlaybackPosition when the player is
     * released. hasStoredPosition sets it, and insertPlaybackPosition sets it to true.
     */
    private boolean hasSavedPosition;

    static {
        // With ACCEPT_ORIGINAL_SERVER, java.net only stores cookies whose domain matches the host
        // that sent them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * speedIndex 3 matches the 1x default that the player starts with.
     */
    public PlayerActivity() {
        videoId = -1;
        speedIndex = 3;
        savedPosition = 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context forces English resources before any layout or string is
        // resolved.
        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Let the player view handle the event before the activity does.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void preparePlayback() {
        // PlayerView calls this through setPlaybackPreparer when playback has to be prepared
        // again, for example after an error. If a player already exists, preparePlayer reuses it
        // and the current mediaSource.
        preparePlayer();
    }

    @Override
    public void onClick(View view) {
        // Acts only for buttons placed directly in controlsLayout, which are the track buttons.
        // The speed, PiP and close buttons have their own listeners, and the root view's clicks do
        // nothing here unless its parent is controlsLayout.
        if (view.getParent() == controlsLayout) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                CharSequence title = ((Button) view).getText();
                // The tag is the renderer index that updateTrackButtons stored with setTag.
                int rendererIndex = (Integer) view.getTag();
                int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
                // Adaptive selection for video, or for audio when there are no video tracks.
                boolean allowAdaptiveSelections =
                        rendererType == C.TRACK_TYPE_VIDEO
                                || (rendererType == C.TRACK_TYPE_AUDIO
                                && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
                // The dialog writes the user's choice straight into trackSelector, so no result
                // handling is needed here.
                TrackSelectionDialogBuilder dialogBuilder =
                        new TrackSelectionDialogBuilder(
                                this, title, trackSelector, rendererIndex);
                dialogBuilder.setShowDisableOption(true);
                dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                dialogBuilder.build().show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE is set only when AppHelper.isSecureScreenEnabled() returns true; it keeps the
        // window out of screenshots and non-secure displays.
        if (AppHelper.isSecureScreenEnabled()) {
            // Set the flag to prevent screen capture
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Only builds the receiver and filter. onResume registers it, and onPause unregisters it.
        setupTimeTickReceiver();

        // Used by every branch of buildMediaSource to fetch manifests and media segments.
        dataSourceFactory = new DefaultDataSourceFactory(
                /* context= */ this,
                Util.getUserAgent(this, "ExamplePlayer"));

        // The reference check installs the shared manager only when another handler is the
        // default, so repeated creates do not replace it.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        setContentView(R.layout.player_activity);

        // Must run before anything reads the language setting through Paper.
        initPaperDefaults();

        // Clicks on the root view also reach onClick, which ignores any view whose parent is not
        // controlsLayout.
        View rootView = findViewById(R.id.root);
        rootView.setOnClickListener(this);

        controlsLayout = findViewById(R.id.controls_root);

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setErrorMessageProvider(new ErrorMessageProvider());
        // Focus on the player view lets dispatchKeyEvent route remote and keyboard keys to its
        // controller.
        playerView.requestFocus();

        // On recreation the track choice, autoplay flag and resume point come from the bundle, so
        // playback continues where it was.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS);
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            resumeWindow = savedInstanceState.getInt(KEY_WINDOW);
            resumePosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            resetState();
        }

        // preparePlayer reads accessToken from these preferences. It runs later, from onStart or
        // onResume, so it is set by then.
        userPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Release comes first because it copies the old playback state into the resume fields.
        // resetState then discards that state, and setIntent makes the next onStart read the new
        // video_id and video_url. A screen that was only paused resumes without onStart, so the
        // new video's id and stored position are read here as well.
        releasePlayer();
        resetState();
        setIntent(intent);
        videoId = intent.getIntExtra("video_id", -1);
        // Cleared first so that a new video without a stored row does not start at the previous
        // video's position.
        savedPosition = 0;
        if (hasStoredPosition()) {
            loadSavedPosition();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The split at 23 on Util.SDK_INT pairs with onResume and onStart. At 23 or below the
        // player lives from onResume to onPause, and above 23 from onStart to onStop, so it is
        // released in the callback that matches where it was prepared.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            // hasSavedPosition was set by hasStoredPosition in onStart, or by an earlier insert.
            // When a row already exists it is updated, so no second row is inserted for the same
            // video_id.
            if (hasSavedPosition) {
                updatePlaybackPosition();
            } else {
                insertPlaybackPosition();
            }

            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
        // Runs at every API level, pairing with the registerReceiver call in onResume.
        unregisterReceiver(timeTickReceiver);
    }

    @Override
    public void onPictureInPictureModeChanged(
            boolean isInPictureInPictureMode, Configuration newConfig) {
        // In picture-in-picture the button row and the controller are hidden so only the video
        // shows. MainApplication.sessionActive records the mode for other code.
        if (isInPictureInPictureMode) {
            hideControlsUi();
            MainApplication.sessionActive = true;
        } else {
            MainApplication.sessionActive = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Above API 23 the player normally already exists from onStart. The player == null test
        // retries when preparePlayer returned early there, for example while a storage permission
        // was being requested.
        if ((Util.SDK_INT <= Build.VERSION_CODES.M || player == null)) {
            preparePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }

        // Checked on every resume. The time-tick receiver repeats the check once a minute while
        // the activity is resumed.
        if(AppHelper.blockIfMirroring(this)){
            finish();
        }

        registerReceiver(timeTickReceiver, timeTickFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the live selector parameters and player position first, so the bundle holds
        // current values rather than those from the last release.
        saveTrackSelectorParameters();
        saveStateFromPlayer();
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters);
        outState.putBoolean(KEY_AUTO_PLAY, autoPlay);
        outState.putInt(KEY_WINDOW, resumeWindow);
        outState.putLong(KEY_POSITION, resumePosition);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent videoIntent = getIntent();
        // -1 is used when the intent carries no video_id.
        videoId = videoIntent.getIntExtra("video_id", -1);

        // Besides loading the position, hasStoredPosition sets hasSavedPosition, which onStop and
        // onPause use to choose update or insert.
        if(hasStoredPosition()) {
            loadSavedPosition();
        }

        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            preparePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The position is written before releasePlayer, because insert and update read
        // player.getContentPosition and the player becomes null after release.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (hasSavedPosition) {
                updatePlaybackPosition();
            } else {
                insertPlaybackPosition();
            }
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
        // Keeps the custom button row shown and hidden together with PlayerView's own controller.
        controlsLayout.setVisibility(visibility);
    }

    /**
     * Builds a player only when none exists. It then seeks to the resume point or the stored
     * position and prepares. If it leaves early, player stays null and a later onResume tries
     * again.
     */
    private void preparePlayer() {
        boolean newPlayer = player == null;
        if (player == null) {
            String vidUrl = getIntent().getStringExtra("video_url");
            // An empty token is sent when no accessToken has been stored.
            String auth = "?token=" + userPreferences.getString("accessToken", "");
            Uri url = Uri.parse("https://portal.example" + vidUrl + auth);
            // Shows a toast and leaves without a player if the platform's network security config
            // blocks cleartext to this host.
            if (!Util.checkCleartextTrafficPermitted(MediaItem.fromUri(url))) {
                showMessage(R.string.error_cleartext_not_permitted);
                return;
            }

            if (Util.maybeRequestReadExternalStoragePermission(this, url)) {
                return;
            }

            AdaptiveTrackSelection.Factory trackFactory = new AdaptiveTrackSelection.Factory();
            // Adaptive selection lets the video track switch bitrate. The saved parameters carry
            // over the user's earlier track choices.
            trackSelector = new DefaultTrackSelector(trackFactory);
            trackSelector.setParameters(trackSelectorParameters);
            lastSeenTrackGroups = null;
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
            player.addListener(new PlayerEventListener());
            // autoPlay is true after resetState, or the play/pause state saved at the last release
            // or in the bundle.
            player.setPlayWhenReady(autoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
            // Passing "mpd" as the override extension makes Util.inferContentType return TYPE_DASH
            // for this address.
            mediaSource = buildMediaSource(url,"mpd");
        }

        // C.INDEX_UNSET is the sentinel written by resetState.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }

        // The second argument resets the position only when there is no resume point. Otherwise
        // the seekTo above is kept. The third argument keeps the player's state.
        player.prepare(mediaSource, !haveResumePosition, false);
        // savedPosition stays 0 unless loadSavedPosition read a stored row for this videoId. It
        // places a new player only when there is no resume position: that one, kept at the last
        // release, is newer, and a player prepared again after resetState starts at the default.
        if (newPlayer && !haveResumePosition) {
            player.seekTo(savedPosition);
        }
        // Mapped track info may still be null here. The listener's onTracksChanged rebuilds the
        // buttons once tracks are known.
        updateTrackButtons();
    }

    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Only errors whose type is 0 (source) are examined. The whole cause chain is walked, so a
        // wrapped BehindLiveWindowException still matches.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Returns true when the provider has any row for this videoId. For videoId 42 the selection is
     * "video_id=42". It also records the answer in hasSavedPosition.
     */
    private boolean hasStoredPosition() {

        String[] projection = {
                "_id",
                "video_id",
                "video_position"       };
        String selection = "video_id=" + videoId;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor cursor = getContentResolver().query(YosContract.VideoStartPositions.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        try {
            // moveToFirst is false on an empty result, which marks that no row exists yet, so the
            // next save inserts one.
            if (cursor.moveToFirst()) {
                hasSavedPosition = true;
                return true;
            } else {
                hasSavedPosition = false;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    private void initPaperDefaults(){
        // Paper.init must come before any Paper.book() call.
        Paper.init(this);

        // Writes the English value only when the key has never been set, so a language the user
        // chose is kept.
        String language = Paper.book().read(getString(R.string.settings_language_key));
        if(language == null){
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    /**
     * Does nothing when there is no player. Otherwise it keeps the play state and position, frees
     * the player, and drops mediaSource so the next preparePlayer builds both again.
     */
    private void releasePlayer() {
        if (player != null) {
            saveStateFromPlayer();
            player.release();
            player = null;
            mediaSource = null;
        }
    }

    private void insertPlaybackPosition() {
        ContentValues values = new ContentValues();
        values.put("video_id", videoId);
        // The content position is in milliseconds. player must be non-null here.
        values.put("video_position", player.getContentPosition());
        getContentResolver().insert(YosContract.VideoStartPositions.CONTENT_URI, values);
        // The row exists now, so the next save updates it.
        hasSavedPosition = true;
    }

    /**
     * Shows the seven speeds with the current speedIndex checked. A tap only records the choice,
     * and OK applies it. For example, tapping " 1.5x" sets speedIndex 5 and a 1.5f parameter.
     */
    private void showSpeedDialog(){

        final String[] speedOptions = {" 0.25x", " 0.5x", " 0.75x", " 1x", " 1.25x", " 1.5x", " 2x"};
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle(R.string.speed_text);
        builder.setSingleChoiceItems(speedOptions, speedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i){
                    case 0:
                        playbackParameters = new PlaybackParameters(0.25f);
                        speedIndex=0;
                        break;
                    case 1:
                        playbackParameters = new PlaybackParameters(0.5f);
                        speedIndex=1;
                        break;
                    case 2:
                        playbackParameters = new PlaybackParameters(0.75f);
                        speedIndex=2;
                        break;
                    case 3:
                        playbackParameters = new PlaybackParameters(1.0f);
                        speedIndex=3;
                        break;
                    case 4:
                        playbackParameters = new PlaybackParameters(1.25f);
                        speedIndex=4;
                        break;
                    case 5:
                        playbackParameters = new PlaybackParameters(1.5f);
                        speedIndex=5;
                        break;
                    case 6:
                        playbackParameters = new PlaybackParameters(2.0f);
                        speedIndex=6;
                        break;
                }
            }
        });

        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Applies the parameters recorded by the last tapped item.
                player.setPlaybackParameters(playbackParameters);
            }
        });
        builder.setNegativeButton(R.string.cansel_text, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Hides both the custom button row and PlayerView's controller, as done for
     * picture-in-picture.
     */
    private void hideControlsUi() {
        controlsLayout.setVisibility(View.GONE);
        playerView.hideController();
    }

    private void showControls() {
        controlsLayout.setVisibility(View.VISIBLE);
    }

    private void showMessage(int messageId) {
        showMessage(getString(messageId));
    }

    /**
     * Uses the application context with a long duration.
     */
    private void showMessage(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Rebuilds the row from scratch on each call. It adds one button for each audio, video or text
     * renderer that has tracks, then the speed button, the PiP button on API 26 and above, and the
     * close button. With no player or no mapped info the row stays empty.
     */
    private void updateTrackButtons() {
        controlsLayout.removeAllViews();
        if (player == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            // Renderers with no track groups get no button.
            if (mappedTrackInfo.getTrackGroups(i).length != 0) {
                Button button = new Button(this);
                int label;

                // Renderer types: 1 audio, 2 video, 3 text.
                switch (player.getRendererType(i)) {
                    case C.TRACK_TYPE_AUDIO:
                        label = R.string.exo_track_selection_title_audio;
                        break;
                    case C.TRACK_TYPE_VIDEO:
                        label = R.string.exo_track_selection_title_video;
                        break;
                    case C.TRACK_TYPE_TEXT:
                        label = R.string.exo_track_selection_title_text;
                        break;
                    default:
                        // Other renderer types, such as metadata, are skipped. The button created
                        // for them is never added.
                        continue;
                }

                button.setText(label);
                button.setTag(i);
                button.setOnClickListener(this);
                controlsLayout.addView(button);
            }
        }

        addSpeedButton();

        // enterPictureInPictureMode exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addPipButton();
        }

        addCloseButton();
    }

    /**
     * Math.max clamps a negative content position to 0 before it is stored as a resume point.
     */
    private void saveStateFromPlayer() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            resumeWindow = player.getCurrentWindowIndex();
            resumePosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Overwrites video_position in every row whose video_id matches, keeping one logical position
     * per video.
     */
    private void updatePlaybackPosition() {
        ContentValues values = new ContentValues();
        values.put("video_id", videoId);
        values.put("video_position", player.getContentPosition());
        String selection = "video_id=" + videoId;
        String[] selectionArgs = null;
        getContentResolver().update(YosContract.VideoStartPositions.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * Leaves the stored parameters as they are when no selector has been created yet.
     */
    private void saveTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Picks the source factory from the content type. DASH and SmoothStreaming pass null stream
     * keys, so the filtering parser returns the parsed manifest unchanged. HLS uses the default
     * playlist parser, and TYPE_OTHER plays a single progressive file.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_DASH: {
                DashMediaSource.Factory factory = new DashMediaSource.Factory(dataSourceFactory);
                factory.setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null));
                return factory.createMediaSource(uri);
            }
            case C.TYPE_SS: {
                SsMediaSource.Factory factory = new SsMediaSource.Factory(dataSourceFactory);
                factory.setManifestParser(new FilteringManifestParser<>(new SsManifestParser(), null));
                return factory.createMediaSource(uri);
            }
            case C.TYPE_HLS: {
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
                factory.setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory());
                return factory.createMediaSource(uri);
            }
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                // Any other type (RTSP) throws out of preparePlayer after the player has already
                // been created.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private void resetState() {
        // New playback starts playing as soon as it is ready.
        autoPlay = true;
        // No resume window and an unset resume time.
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * ACTION_TIME_TICK is delivered once a minute and only to receivers registered at runtime,
     * which is why onResume registers this one.
     */
    private void setupTimeTickReceiver() {
        timeTickFilter = new IntentFilter();
        timeTickFilter.addAction(Intent.ACTION_TIME_TICK);
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(AppHelper.blockIfMirroring(context)){
                    finish();
                }
            }
        };
    }

    /**
     * Reads video_position from the first row for this videoId into savedPosition. Callers call it
     * only after hasStoredPosition returned true, so the cursor has a row.
     */
    private void loadSavedPosition() {
        String[] projection = {
                "_id",
                "video_id",
                "video_position"       };
        String selection = "video_id=" + videoId;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor cursor = getContentResolver().query(YosContract.VideoStartPositions.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        try {
            int positionColumnIndex = cursor.getColumnIndex("video_position");
            cursor.moveToPosition(0);
            savedPosition = cursor.getLong(positionColumnIndex);
        } finally {
            cursor.close();
        }
    }

    /**
     * Finishing the activity runs onPause and onStop, which save the position.
     */
    private void addCloseButton() {
        Button button = new Button(this);
        button.setText(R.string.close_text);
        controlsLayout.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * A failure to enter picture-in-picture, such as on a device without support, is logged and
     * reported with a toast rather than crashing.
     */
    private void addPipButton() {
        Button button = new Button(this);
        button.setText(R.string.pip_text);
        controlsLayout.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    enterPictureInPictureMode();
                } catch (Exception e){
                    e.printStackTrace();
                    showMessage(R.string.notSupportPIP_message);
                }
            }
        });
    }

    /**
     * Opens the speed dialog, which changes the playback parameters of the current player.
     */
    private void addSpeedButton(){
        Button button = new Button(this);
        button.setText(R.string.speed_text);
        controlsLayout.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpeedDialog();
            }
        });
    }


    /**
     * Keeps the button row and the resume fields in step with the player's state. It handles
     * errors by restarting at the live edge or by stopping with the controls shown.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Playback has ended.
            if (playbackState == Player.STATE_ENDED) {
                // Once playback ends the buttons are shown so the user can close or pick again.
                showControls();
            }
            updateTrackButtons();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Saves the resume point only when an error is pending, so the position from before
            // the failure is kept.
            if (player.getPlaybackError() != null) {
                saveStateFromPlayer();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Falling behind a live window is recovered by clearing the resume point and preparing
            // again. The existing player is reused, so it starts at the default position and does
            // not seek to savedPosition.
            if (isBehindLiveWindow(e)) {
                resetState();
                preparePlayer();
            } else {
                // On other errors the resume point is kept and the controls are shown, so a retry
                // through preparePlayback resumes there.
                saveStateFromPlayer();
                updateTrackButtons();
                showControls();
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            updateTrackButtons();
            // The reference check limits the support toasts to one pass for each new set of track
            // groups.
            if (trackGroups != lastSeenTrackGroups) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    // RENDERER_SUPPORT_UNSUPPORTED_TRACKS means tracks of that type exist but no
                    // renderer on this device can play them.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showMessage(getString(R.string.deviceUnableToPlayThisVideo));
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showMessage(getString(R.string.deviceUnableToPlayThisAudio));
                    }
                }
                lastSeenTrackGroups = trackGroups;
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onSeekProcessed() {
        }
    }

    /**
     * Turns a playback error into the text PlayerView shows. Every error gets the generic string
     * except decoder initialization failures from renderers.
     */
    private class ErrorMessageProvider implements com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // When codecInfo is null the message depends on the cause and on
                    // secureDecoderRequired and names mimeType; otherwise it names codecInfo.name.
                    if (decoderInitializationException.codecInfo == null) {
                        // A failed codec query takes priority over the secure and plain decoder
                        // messages.
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString =
                                    getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.codecInfo.name);
                    }
                }
            }
            // PlayerView shows the string part; the integer part is always 0.
            return Pair.create(0, errorString);
        }
    }
}
