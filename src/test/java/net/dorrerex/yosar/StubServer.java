package net.dorrerex.yosar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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

    /** Starts the server unless it answers already, and reseeds its state. */
    public static synchronized void reset() {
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
        call("POST", "/__test/reset");
    }

    /** Calls the server and returns the body of its answer. */
    public static String call(String method, String pathAndQuery) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://portal.example" + pathAndQuery).openConnection();
            connection.setRequestMethod(method);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
