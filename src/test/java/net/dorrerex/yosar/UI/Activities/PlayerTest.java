/*
 * Opens PlayerActivity through ActivityController so tests can pause, stop, destroy it or deliver
 * a new intent themselves. playsFromTheStub checks that ExoPlayer got the stub's stream address
 * with the access token appended and loaded a two-second DASH manifest. Decoded frames are not
 * inspected. The tests check that a video resumes from where it was stopped, stored per video id,
 * including after a new video arrives while the screen is only paused. They also cover the speed,
 * track, picture-in-picture and close controls, and the error shown for a missing stream.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.ui.PlayerView;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * J17: PlayerActivity opened as a lesson row or a favourite opens it (extras video_url and
 * video_id). The decoder is the device's part: the tests read what reached ExoPlayer (its media
 * item, and the DASH manifest the stub served for it), not decoded frames. The player's clock is
 * Robolectric's, so the tests let time pass while they wait.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Saved after sign-in so the expected stream address can carry the same token the app uses.
     */
    private String token;

    @Before
    public void signIn() {
        StubServer.start();
        StubServer.signIn("viewer");
        token = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
                .getString("accessToken", "");
    }

    private static ActivityController<PlayerActivity> open(String videoUrl, int videoId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("video_url", videoUrl).putExtra("video_id", videoId);
        // setup() takes the activity through create, start and resume, so the player exists once
        // this returns.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static Player player(ActivityController<PlayerActivity> screen) {
        return ((PlayerView) screen.get().findViewById(R.id.player_view)).getPlayer();
    }

    private static List<String> controls(ActivityController<PlayerActivity> screen) {
        return Host.texts(screen.get().findViewById(R.id.controls_root));
    }

    private void playsFromTheStub(ActivityController<PlayerActivity> screen, String videoUrl) {
        Player player = player(screen);
        // Expected address: server base, then the video path, then "?token=" and the saved token.
        assertEquals("https://portal.example" + videoUrl + "?token=" + token,
                player.getCurrentMediaItem().playbackProperties.uri.toString());
        // The manifest loads asynchronously, so the test polls for it before reading its duration.
        Host.until(() -> player.getCurrentManifest() instanceof DashManifest);
        // The stub's manifest for every lesson video lasts two seconds.
        assertEquals(2000, ((DashManifest) player.getCurrentManifest()).durationMs);
    }

    /** The user pauses and drags the time bar, then leaves the screen. */
    private static void stopAt(ActivityController<PlayerActivity> screen, long position) {
        player(screen).setPlayWhenReady(false);
        player(screen).seekTo(position);
        // Tears the screen down after the seek; the next open of the same id is expected to start
        // from this position.
        screen.pause().stop().destroy();
    }

    @Test
    public void playsTheStreamWithTheTokenAndResumesEachVideoWhereItStopped() {
        ActivityController<PlayerActivity> first = open("/media/lessons/10101.mpd", 10101);
        playsFromTheStub(first, "/media/lessons/10101.mpd");
        // Video 10101 is left at 1500 ms.
        stopAt(first, 1500);

        ActivityController<PlayerActivity> other = open("/media/lessons/10201.mpd", 10201);
        playsFromTheStub(other, "/media/lessons/10201.mpd");
        // A different id starts from 0; the 100 ms tolerance absorbs playback time on the player's
        // clock.
        assertEquals(0, player(other).getCurrentPosition(), 100);
        other.pause().stop().destroy();

        ActivityController<PlayerActivity> again = open("/media/lessons/10101.mpd", 10101);
        // Reopening 10101 resumes at 1500 ms.
        assertEquals(1500, player(again).getCurrentPosition(), 100);
        stopAt(again, 700);
        // The second stop updated the stored row; a second row would have kept 1500 first.
        assertEquals(700, player(open("/media/lessons/10101.mpd", 10101)).getCurrentPosition(), 100);
    }

    @Test
    public void aVideoSentWhileOnlyPausedStartsAndIsKeptAtItsOwnPlace() {
        // 10201 is first stored at 900 ms, so the new intent below has a position to resume.
        stopAt(open("/media/lessons/10201.mpd", 10201), 900);
        ActivityController<PlayerActivity> screen = open("/media/lessons/10101.mpd", 10101);
        // The new intent arrives while the screen is only paused, then the screen resumes.
        screen.pause().newIntent(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("video_url", "/media/lessons/10201.mpd").putExtra("video_id", 10201)).resume();
        playsFromTheStub(screen, "/media/lessons/10201.mpd");
        // The switched-to video resumes at its own stored 900 ms, not at 10101's position.
        assertEquals(900, player(screen).getCurrentPosition(), 100);
        stopAt(screen, 300);
        assertEquals(300, player(open("/media/lessons/10201.mpd", 10201)).getCurrentPosition(), 100);
        // 10101 was left without being stopped at a position, so it starts from 0.
        assertEquals(0, player(open("/media/lessons/10101.mpd", 10101)).getCurrentPosition(), 100);
    }

    private static void tap(ActivityController<PlayerActivity> screen, String button) {
        LinearLayout bar = screen.get().findViewById(R.id.controls_root);
        // Clicks every child whose text matches; this assumes every child of the controls bar is a
        // TextView.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(button)) {
                bar.getChildAt(i).performClick();
            }
        }
        Host.until(() -> true);
    }

    @Test
    public void speedTrackAndPictureInPictureChoices() {
        ActivityController<PlayerActivity> screen = open("/media/lessons/20101.mpd", 20101);
        Player player = player(screen);
        playsFromTheStub(screen, "/media/lessons/20101.mpd");
        // The controls are added after the player is ready, so the test waits for one of them
        // before reading their order.
        Host.until(() -> controls(screen).contains("Speed"));
        assertEquals(List.of("Video", "Speed", "Picture in picture", "Close"), controls(screen));

        tap(screen, "Speed");
        AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the sixth entry, which together with OK must set the speed to 1.5.
        shadowOf(speed).clickOnItem(5);
        speed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(Duration.ofMillis(250), () -> player.getPlaybackParameters().speed == 1.5f);
        // A choice reaches the player only with OK.
        tap(screen, "Speed");
        speed = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the first entry but cancels; after 250 ms the speed is still 1.5.
        shadowOf(speed).clickOnItem(0);
        speed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.pass(Duration.ofMillis(250));
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);

        tap(screen, "Video");
        Dialog tracks = ShadowDialog.getLatestDialog();
        List<String> offered = Host.texts(tracks.getWindow().getDecorView());
        // The track dialog lists the video group, a "None" choice and the manifest's 64 × 64, 0.10
        // Mbps track; the list is printed if the check fails.
        assertTrue(offered.toString(), offered.containsAll(List.of("Video", "None", "64 × 64, 0.10 Mbps")));
        tracks.dismiss();

        tap(screen, "Picture in picture");
        // The button puts the activity into picture-in-picture mode.
        assertTrue(screen.get().isInPictureInPictureMode());
        // The host reports the mode change.
        screen.get().onPictureInPictureModeChanged(true, new Configuration());
        // While in picture-in-picture the controls bar is hidden.
        assertEquals(View.GONE, screen.get().findViewById(R.id.controls_root).getVisibility());
        // MainApplication.sessionActive is true in picture-in-picture and false once the mode
        // ends.
        assertTrue(MainApplication.sessionActive);
        screen.get().onPictureInPictureModeChanged(false, new Configuration());
        assertFalse(MainApplication.sessionActive);

        tap(screen, "Close");
        // "Close" finishes the activity.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aVideoTheServerLacksShowsThePlaybackError() {
        ActivityController<PlayerActivity> screen = open("/media/lessons/missing.mpd", 1);
        // Polls until ExoPlayer reports an error for the missing stream.
        Host.until(Duration.ofMillis(250), () -> player(screen).getPlayerError() != null);
        assertTrue(Host.texts(screen.get().findViewById(R.id.player_view)).contains("Playback failed."));
        // After the error, the controls stay visible along with the "Playback failed." text.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.controls_root).getVisibility());
    }
}
