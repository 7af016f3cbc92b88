package net.dorrerex.yosar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.dorrerex.yosar.API.RetrofitClient;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the start command: starts activities as Android would,
 * runs the main looper while the stub server answers, and reads what a screen shows.
 */
public final class Host {

    private Host() {
    }

    private static Application started;

    /**
     * Creates, starts and resumes the activity that the intent names, as Android would. The first
     * launch in a test starts the manifest's content providers first and leaves the last test's
     * Picasso behind, as the process start would: its dispatcher's queue was cleared between the
     * tests, so hunts it still held would never complete. (Shutting it down would unregister its
     * receiver from an application that is gone.)
     */
    public static Activity launch(Intent intent) {
        return start(intent).get();
    }

    /** Launches as {@link #launch(Intent)} does and hands back the controller, to go on through the life cycle. */
    public static ActivityController<? extends Activity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (started != app) {
            started = app;
            try {
                Field singleton = Picasso.class.getDeclaredField("singleton");
                singleton.setAccessible(true);
                singleton.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            try {
                for (ProviderInfo provider : app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                    app.getContentResolver().acquireContentProviderClient(provider.authority).close();
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (intent.getComponent() == null) {
            ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
            intent.setClassName(info.packageName, info.name);
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the given one asked for last, or returns null if it asked for none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : launch(next);
    }

    /** Runs the main looper for the given time, as the clock would pass. */
    public static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper, in real time, until the condition holds; fails after 30 seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out waiting for the screen" + (dialog != null && dialog.isShowing()
                        ? "; a dialog shows " + texts(dialog.getWindow().getDecorView()) : ""));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the clock pass in steps of the given length, as frames and work posted with a delay
     * need, until the condition holds; fails as {@link #until(BooleanSupplier)} does.
     */
    public static void until(Duration step, BooleanSupplier condition) {
        until(() -> {
            pass(step);
            return condition.getAsBoolean();
        });
    }

    /**
     * Waits, in real time, until the app's web calls are all answered; their callbacks then wait on
     * the main looper in the order the answers came. Fails after 30 seconds.
     */
    public static void awaitAnswers() {
        Dispatcher calls = ((OkHttpClient) RetrofitClient.getRetrofit().callFactory()).dispatcher();
        long end = System.currentTimeMillis() + 30_000;
        while (calls.runningCallsCount() > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the server's answers");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the app's web calls are all answered, then runs their callbacks. */
    public static void answered() {
        awaitAnswers();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views under the given view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
