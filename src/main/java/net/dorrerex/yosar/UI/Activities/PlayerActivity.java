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

import c.d.a.b.a0;
import c.d.a.b.i;
import c.d.a.b.i0;
import c.d.a.b.j0;
import c.d.a.b.p0.d_2;
import c.d.a.b.s0.d0;
import c.d.a.b.s0.i0.l;
import c.d.a.b.s0.i0.r.b_2;
import c.d.a.b.s0.t;
import c.d.a.b.s0.v;
import c.d.a.b.u0.c_2;
import c.d.a.b.u0.e_2;
import c.d.a.b.v0.k;
import c.d.a.b.v0.r;
import c.d.a.b.w0.m;
import c.d.a.b.x;
import c.d.a.b.y;
import c.d.a.b.z;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.ui.f_2;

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
 * An activity that plays media using {@link i0}.
 */
public class PlayerActivity extends Activity implements View.OnClickListener, y, f_2.c_2 {

    // Saved instance state keys.
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final CookieManager cookieManager = new CookieManager();
    private PlayerView playerView;
    private LinearLayout controlsLayout;
    private c_2 trackSelector;
    private c_2.d_2 trackSelectorParameters;
    private d0 lastSeenTrackGroups;
    private k.a_2 dataSourceFactory;
    private i0 player;
    private v mediaSource;
    private int resumeWindow;
    private long resumePosition;
    private int videoId;
    private int speedIndex;
    private long savedPosition;
    private SharedPreferences userPreferences;
    private x playbackParameters;
    private BroadcastReceiver timeTickReceiver;
    private IntentFilter timeTickFilter;
    private boolean autoPlay;
    private boolean hasSavedPosition;

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public PlayerActivity() {
        // Stays -1 until onStart reads the video_id extra.
        videoId = -1;
        // 3 is the index of " 1x" in the speed dialog.
        speedIndex = 3;
        savedPosition = 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Forcing the locale here, before onCreate, makes every resource lookup in this activity
        // resolve in English.
        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Let the player view handle the event before the activity does.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void m() {
        preparePlayer();
    }

    @Override
    public void onClick(View view) {
        // The root view shares this listener, so only buttons inside controlsLayout are handled.
        // Those are the track buttons, whose tag holds a renderer index; the speed, PiP and close
        // buttons have their own listeners.
        if (view.getParent() == controlsLayout) {
            e_2.a_2 mappedTrackInfo = trackSelector.g();
            if (mappedTrackInfo != null) {
                CharSequence title = ((Button) view).getText();
                int rendererIndex = (Integer) view.getTag();
                int rendererType = mappedTrackInfo.e(rendererIndex);
                // Adaptive selection for video, or for audio when there are no video tracks.
                boolean allowAdaptiveSelections =
                        rendererType == 2
                                || (rendererType == 1
                                && mappedTrackInfo.h(2) == 0);
                Pair<AlertDialog, TrackSelectionView> dialogPair =
                        TrackSelectionView.c(
                                this, title, trackSelector, rendererIndex);
                dialogPair.second.setShowDisableOption(true);
                dialogPair.second.setAllowAdaptiveSelections(allowAdaptiveSelections);
                dialogPair.first.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE is set only when AppHelper.isEnabled() returns true; it keeps the window out
        // of screenshots and non-secure displays.
        if (AppHelper.isEnabled()) {
            // Set the flag to prevent screen capture
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setupTimeTickReceiver();

        // Built once per activity and shared by every media source that buildMediaSource creates.
        dataSourceFactory = new r(
                /* context= */ this,
                c.d.a.b.w0.i0.J(this, "ExamplePlayer"));

        // The default CookieHandler is process-wide. It is replaced only when it is not already
        // the shared static manager, so later activities keep the same cookie store.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        setContentView(R.layout.player_activity);

        // Paper.init must precede any Paper.book() call. English is written only when no language
        // is stored, so an existing choice is never overwritten.
        initPaperDefaults();

        View rootView = findViewById(R.id.root);
        rootView.setOnClickListener(this);

        controlsLayout = findViewById(R.id.controls_root);

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setErrorMessageProvider(new ErrorMessageProvider());
        playerView.requestFocus();

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. Without saved state, default track selector
            // parameters are built and the resume state is reset.
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS);
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            resumeWindow = savedInstanceState.getInt(KEY_WINDOW);
            resumePosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            trackSelectorParameters = new c_2.e_2().a();
            resetState();
        }

        // Read by preparePlayer, which first runs from onStart or onResume, after this point.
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
        // video_id and video_url.
        releasePlayer();
        resetState();
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The split at 23 on c.d.a.b.w0.i0.a pairs with onResume and onStart. At 23 or below the
        // player lives from onResume to onPause, and above 23 from onStart to onStop, so it is
        // released in the callback that matches where it was prepared.
        if (c.d.a.b.w0.i0.a <= 23) {
            // hasSavedPosition was set by hasStoredPosition in onStart. When a row already exists
            // it is updated, so no second row is inserted for the same video_id.
            if (hasSavedPosition) {
                updatePlaybackPosition();
            } else {
                insertPlaybackPosition();
            }

            if (playerView != null) {
                playerView.z();
            }
            // The position write must come before the release, because both write methods read
            // from player and releasePlayer sets it to null.
            releasePlayer();
        }
        // This must stay paired with the registerReceiver in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(timeTickReceiver);
    }

    @Override
    public void onPictureInPictureModeChanged(
            boolean isInPictureInPictureMode, Configuration newConfig) {
        // sessionActive is true only while in picture-in-picture, and leaving it clears the flag.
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

        // The player == null check also covers the case above 23 where onStart returned early
        // without building a player, so resuming retries.
        if ((c.d.a.b.w0.i0.a <= 23 || player == null)) {
            preparePlayer();
            if (playerView != null) {
                playerView.A();
            }
        }

        // Checked on every resume and, through the time-tick receiver, once a minute while
        // resumed.
        if(AppHelper.blockIfMirroring(this)){
            finish();
        }

        registerReceiver(timeTickReceiver, timeTickFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both save helpers keep the previous values when the player or track selector is gone, so
        // the state survives a rotation that happens after a release.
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
        videoId = videoIntent.getIntExtra("video_id", -1);

        // This also sets hasSavedPosition, which onPause or onStop use to choose between update
        // and insert, so it must run before either save.
        if(hasStoredPosition()) {
            loadSavedPosition();
        }

        if (c.d.a.b.w0.i0.a > 23) {
            preparePlayer();
            if (playerView != null) {
                playerView.A();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (c.d.a.b.w0.i0.a > 23) {
            if (hasSavedPosition) {
                updatePlaybackPosition();
            } else {
                insertPlaybackPosition();
            }
            if (playerView != null) {
                playerView.z();
            }
            releasePlayer();
        }
    }

    /**
     * Mirrors the player controller's visibility onto the custom button bar.
     */
    @Override
    public void q(int visibility) {
        controlsLayout.setVisibility(visibility);
    }

    private void preparePlayer() {
        if (player == null) {
            String vidUrl = getIntent().getStringExtra("video_url");
            // With no stored token the query is "?token=" with an empty value.
            String auth = "?token=" + userPreferences.getString("accessToken", "");
            Uri url = Uri.parse("https://portal.example" + vidUrl + auth);
            // Returning here leaves player null, so the next onResume or preparer callback tries
            // again.
            if (!c.d.a.b.w0.i0.j(url)) {
                showMessage(R.string.error_cleartext_not_permitted);
                return;
            }

            if (c.d.a.b.w0.i0.U(this, url)) {
                return;
            }

            c.d.a.b.u0.a_2.a_3 trackFactory = new c.d.a.b.u0.a_2.a_3();
            trackSelector = new c_2(trackFactory);
            trackSelector.K(trackSelectorParameters);
            // Cleared so the first track groups of the new player count as unseen, letting the
            // unplayable-track messages show again.
            lastSeenTrackGroups = null;
            player = c.d.a.b.k.h(this, trackSelector);
            player.w(new PlayerEventListener());
            player.d(autoPlay);
            player.k0(new m(trackSelector));
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
            mediaSource = buildMediaSource(url,"mpd");
        }

        // resumeWindow is -1 after resetState, so a fresh start skips this call.
        boolean haveResumePosition = resumeWindow != -1;
        if (haveResumePosition) {
            player.i(resumeWindow, resumePosition);
        }

        player.o0(mediaSource);
        // savedPosition stays 0 unless loadSavedPosition read a stored row for this videoId.
        player.s0(savedPosition);
        updateTrackButtons();
    }

    private static boolean isBehindLiveWindow(i e) {
        // Only errors whose b field is 0 are examined. The whole cause chain is walked, so a
        // wrapped c.d.a.b.s0.m still matches.
        if (e.b != 0) {
            return false;
        }
        Throwable cause = e.e();
        while (cause != null) {
            if (cause instanceof c.d.a.b.s0.m) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private boolean hasStoredPosition() {

        String[] projection = {
                "_id",
                "video_id",
                "video_position"       };
        // videoId is -1 when the intent has no video_id extra, and rows keyed -1 are then read and
        // written.
        String selection = "video_id=" + videoId;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor cursor = getContentResolver().query(YosContract.VideoStartPositions.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        try {
            // Only the presence of a row matters, and the finally block closes the cursor on both
            // returns.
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
        Paper.init(this);

        String language = Paper.book().read(getString(R.string.settings_language_key));
        if(language == null){
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            saveStateFromPlayer();
            player.q0();
            player = null;
            mediaSource = null;
        }
    }

    private void insertPlaybackPosition() {
        ContentValues values = new ContentValues();
        values.put("video_id", videoId);
        values.put("video_position", player.g());
        getContentResolver().insert(YosContract.VideoStartPositions.CONTENT_URI, values);
    }

    private void showSpeedDialog(){

        // speedIndex indexes this array, and the default of 3 preselects " 1x".
        final String[] speedOptions = {" 0.25x", " 0.5x", " 0.75x", " 1x", " 1.25x", " 1.5x", " 2x"};
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle(R.string.speed_text);
        // A choice only records the speed; it reaches the player when OK is pressed.
        builder.setSingleChoiceItems(speedOptions, speedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i){
                    case 0:
                        playbackParameters = new x(0.25f);
                        speedIndex=0;
                        break;
                    case 1:
                        playbackParameters = new x(0.5f);
                        speedIndex=1;
                        break;
                    case 2:
                        playbackParameters = new x(0.75f);
                        speedIndex=2;
                        break;
                    case 3:
                        playbackParameters = new x(1.0f);
                        speedIndex=3;
                        break;
                    case 4:
                        playbackParameters = new x(1.25f);
                        speedIndex=4;
                        break;
                    case 5:
                        playbackParameters = new x(1.5f);
                        speedIndex=5;
                        break;
                    case 6:
                        playbackParameters = new x(2.0f);
                        speedIndex=6;
                        break;
                }
            }
        });

        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                player.u0(playbackParameters);
            }
        });
        builder.setNegativeButton(R.string.cansel_text, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void hideControlsUi() {
        controlsLayout.setVisibility(View.GONE);
        playerView.v();
    }

    private void showControls() {
        controlsLayout.setVisibility(View.VISIBLE);
    }

    private void showMessage(int messageId) {
        showMessage(getString(messageId));
    }

    private void showMessage(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    private void updateTrackButtons() {
        // Cleared first because this runs on every player state change and track change, and
        // without it buttons would pile up. With no player the bar stays empty.
        controlsLayout.removeAllViews();
        if (player == null) {
            return;
        }
        e_2.a_2 mappedTrackInfo = trackSelector.g();
        if (mappedTrackInfo == null) {
            return;
        }

        for (int i = 0; i < mappedTrackInfo.c(); i++) {
            if (mappedTrackInfo.f(i).b != 0) {
                Button button = new Button(this);
                int label;

                // Renderer types: 1 audio, 2 video, 3 text.
                switch (player.N(i)) {
                    case 1:
                        label = R.string.exo_track_selection_title_audio;
                        break;
                    case 2:
                        label = R.string.exo_track_selection_title_video;
                        break;
                    case 3:
                        label = R.string.exo_track_selection_title_text;
                        break;
                    default:
                        // This continue applies to the for loop, so a renderer of any other type
                        // gets no button.
                        continue;
                }

                button.setText(label);
                button.setTag(i);
                button.setOnClickListener(this);
                controlsLayout.addView(button);
            }
        }

        // The speed, PiP and close buttons are appended after the track buttons on every rebuild.
        addSpeedButton();

        // Picture-in-picture exists from Android O on, so older versions get no PiP button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addPipButton();
        }

        addCloseButton();
    }

    private void saveStateFromPlayer() {
        // With no player the previous values are kept, so calling this after a release does not
        // wipe them.
        if (player != null) {
            autoPlay = player.l();
            resumeWindow = player.K();
            // Negative values are stored as 0.
            resumePosition = Math.max(0, player.g());
        }
    }

    private void updatePlaybackPosition() {
        ContentValues values = new ContentValues();
        values.put("video_id", videoId);
        values.put("video_position", player.g());
        String selection = "video_id=" + videoId;
        String[] selectionArgs = null;
        getContentResolver().update(YosContract.VideoStartPositions.CONTENT_URI, values, selection, selectionArgs);
    }

    private void saveTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.w();
        }
    }

    private v buildMediaSource(Uri uri, String overrideExtension) {
        // The "mpd" override is passed for every URL.
        int type = c.d.a.b.w0.i0.M(uri, overrideExtension);
        switch (type) {
            case 0: {
                c.d.a.b.s0.h0.f_2.d_2 factory = new c.d.a.b.s0.h0.f_2.d_2(dataSourceFactory);
                factory.b(new c.d.a.b.r0.b_2<>(new c.d.a.b.s0.h0.l.c_2(), null));
                return factory.a(uri);
            }
            case 1: {
                c.d.a.b.s0.j0.e_2.b_2 factory = new c.d.a.b.s0.j0.e_2.b_2(dataSourceFactory);
                factory.b(new c.d.a.b.r0.b_2<>(new c.d.a.b.s0.j0.f.b_2(), null));
                return factory.a(uri);
            }
            case 2: {
                l.b_2 factory = new l.b_2(dataSourceFactory);
                factory.b(new b_2(null));
                return factory.a(uri);
            }
            case 3:
                return new t.b_2(dataSourceFactory).a(uri);
            default:
                // Any type outside 0 to 3 throws out of preparePlayer after the player has already
                // been created.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private void resetState() {
        autoPlay = true;
        // No resume window and an unset resume time.
        resumeWindow = -1;
        resumePosition = -9223372036854775807L;
    }

    private void setupTimeTickReceiver() {
        timeTickFilter = new IntentFilter();
        // ACTION_TIME_TICK is sent every minute and only to receivers registered at run time,
        // hence the pairing with onResume and onPause.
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
            // This is only reached after hasStoredPosition found a row. When several rows match,
            // the first one wins.
            cursor.moveToPosition(0);
            savedPosition = cursor.getLong(positionColumnIndex);
        } finally {
            cursor.close();
        }
    }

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


    private class PlayerEventListener implements a0.a_2 {

        @Override
        public void d(boolean playWhenReady, int playbackState) {
            // Playback has ended.
            if (playbackState == 4) {
                showControls();
            }
            updateTrackButtons();
        }

        @Override
        public void f(int loadingCount) {
            if (player.p() != null) {
                saveStateFromPlayer();
            }
        }

        @Override
        public void n(i e) {
            // resetState sets resumeWindow to -1, so preparePlayer reuses the existing player and
            // media source and skips the resume call into the old window.
            if (isBehindLiveWindow(e)) {
                resetState();
                preparePlayer();
            } else {
                saveStateFromPlayer();
                updateTrackButtons();
                showControls();
            }
        }

        @Override
        public void D(d0 trackGroups, c.d.a.b.u0.h_2 trackSelections) {
            updateTrackButtons();
            // This compares by identity, so the warnings appear once per new track-groups object
            // rather than on every call.
            if (trackGroups != lastSeenTrackGroups) {
                e_2.a_2 mappedTrackInfo = trackSelector.g();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.h(2)
                            == 1) {
                        showMessage(getString(R.string.deviceUnableToPlayThisVideo));
                    }
                    if (mappedTrackInfo.h(1)
                            == 1) {
                        showMessage(getString(R.string.deviceUnableToPlayThisAudio));
                    }
                }
                lastSeenTrackGroups = trackGroups;
            }
        }

        @Override
        public void G(boolean n) {
            z.f(this, n);
        }

        @Override
        public void m(j0 timeline, Object manifest, int reason) {
            z.g(this, timeline, manifest, reason);
        }

        @Override
        public void h(int repeatMode) {
            z.d(this, repeatMode);
        }

        @Override
        public void e(boolean shuffleModeEnabled) {
            z.a(this, shuffleModeEnabled);
        }

        @Override
        public void c(x playbackParameters) {
            z.b(this, playbackParameters);
        }

        @Override
        public void q() {
            z.e(this);
        }
    }

    private class ErrorMessageProvider implements c.d.a.b.w0.k<i> {

        @Override
        public Pair<Integer, String> a(i e) {
            String errorString = getString(R.string.error_generic);
            if (e.b == 1) {
                Exception cause = e.d();
                if (cause instanceof c.d.a.b.p0.b_2.a_2) {
                    // Special case for decoder initialization failures.
                    c.d.a.b.p0.b_2.a_2 decoderInitializationException =
                            (c.d.a.b.p0.b_2.a_2) cause;
                    // When d is null the message depends on the cause and on c_4 and names b;
                    // otherwise it names d.
                    if (decoderInitializationException.d == null) {
                        if (decoderInitializationException.getCause() instanceof d_2.c_2) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.c_4) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.b);
                        } else {
                            errorString =
                                    getString(R.string.error_no_decoder, decoderInitializationException.b);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.d);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }
}
