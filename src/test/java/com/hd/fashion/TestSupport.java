package com.hd.fashion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;

import com.hd.fashion.util.AppDataStore;
import com.hd.fashion.util.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the API server stand-in, and waiting for background work to post back. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the API server stand-in once per test JVM on the port the app's setting names. It is
     * kept in the system properties because each Robolectric sandbox has its own copy of this class.
     */
    public static synchronized void startServer() {
        if (System.getProperties().get("test.apiServer") == null) {
            System.getProperties().put("test.apiServer", stubserver.ApiServer.start(8765, new File("stubs/server/data")));
        }
    }

    /**
     * Runs the step while the server fails every request (503), as when it is down, waits until
     * the app has had a failed reply and handled it, and then serves again.
     */
    public static void whileServerFails(Runnable step) throws IOException {
        startServer();
        ((HttpServer) System.getProperties().remove("test.apiServer")).stop(0);
        AtomicInteger failed = new AtomicInteger();
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        down.createContext("/", ex -> {
            failed.incrementAndGet();
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        down.start();
        try {
            step.run();
            idleUntil(() -> failed.get() > 0);
            long handled = System.currentTimeMillis() + 1000;
            idleUntil(() -> System.currentTimeMillis() > handled);
        } finally {
            down.stop(0);
            startServer();
        }
    }

    /** Runs the main looper until the condition holds or ten seconds pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Stores the server's app-data reply and applies it, as SplashActivity does (for meta_data). */
    public static void storeAppData() throws Exception {
        startServer();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8765/app_data").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.putString(app, "last_responce_data",
                new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        AppDataStore.applyAppSettings(app);
    }

    /** The media scanner of a device: it reports each scanned file back with its Uri. */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                if (callback != null) callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }
}
