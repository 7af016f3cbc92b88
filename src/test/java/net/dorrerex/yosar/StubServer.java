package net.dorrerex.yosar;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the stub web API (stubs/server) once for the test JVM, whose hosts file and trust store
 * surefire names, and reaches its test-only endpoints.
 */
public final class StubServer {

    private static boolean started;

    private StubServer() {
    }

    /** Starts the server unless it answers already. */
    public static synchronized void start() {
        if (!started) {
            try {
                Process process = new ProcessBuilder("bash", "../stubs/server/start.sh").inheritIO().start();
                if (process.waitFor() != 0) {
                    throw new IllegalStateException("stubs/server/start.sh failed");
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            started = true;
        }
    }

    /**
     * Signs a new, confirmed account in as the app's Google log-in does, and stores its tokens and
     * flags as LogInActivity stores them. Returns the account's email.
     */
    public static String signIn(String name) {
        String email = name + System.nanoTime() + "@example.com";
        JsonObject tokens = JsonParser.parseString(call("POST", "/connect/token",
                "grant_type=urn:ietf:params:oauth:grant-type:google_identity_token&scope=offline_access&access_token="
                        + URLEncoder.encode("google:" + email, StandardCharsets.UTF_8))).getAsJsonObject();
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putString("accessToken", tokens.get("access_token").getAsString())
                .putString("refreshAccessToken", tokens.get("refresh_token").getAsString())
                .putBoolean("isLoggedIn", true)
                .putBoolean("isPasswordLogged", true)
                .apply();
        return email;
    }

    /** Calls the server and returns the body of its answer. */
    public static String call(String method, String pathAndQuery) {
        return call(method, pathAndQuery, null);
    }

    /** Calls the server with a form body and returns the body of its answer. */
    public static String call(String method, String pathAndQuery, String form) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://portal.example" + pathAndQuery).openConnection();
            connection.setRequestMethod(method);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
