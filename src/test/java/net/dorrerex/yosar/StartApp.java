package net.dorrerex.yosar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start command (see README): launches the manifest's launcher activity as Android would,
 * lets its route run, then prints the screen reached and writes a screenshot of it. It asserts
 * nothing, and the plain test command does not run it. -Dentity=... launches as a push tap would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        StubServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("net.dorrerex.yosar");
        if (System.getProperty("entity") != null) {
            launcher.putExtra("Entity", System.getProperty("entity")).putExtra("Position", "0");
        }
        Activity splash = Host.launch(launcher);
        Host.pass(Duration.ofSeconds(2));
        Activity reached = Host.follow(splash);
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            Host.pass(Duration.ofMillis(100));
        }
        View screen = reached.getWindow().getDecorView();
        System.out.println("Launched " + splash.getClass().getSimpleName() + " on Android SDK " + Build.VERSION.SDK_INT
                + ", reached " + reached.getClass().getName());
        System.out.println("It shows: " + String.join(" | ", Host.texts(screen)));

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
