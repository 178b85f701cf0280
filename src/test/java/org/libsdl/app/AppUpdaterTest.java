/*
 * Tests AppUpdater's check, download and install against a local HTTP server that each test
 * instance starts and points the updater at through the gameclient.launcher system property. Tests
 * put response bodies into the shared files map by name before calling the updater, and the server
 * reads the map on every request, so a later put replaces the earlier answer.
 */
package org.libsdl.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Fields initialise in textual order, so files exists before serve captures it.
     */
    private final HttpServer server = serve(files);

    // The launcher on 127.0.0.1: serves the files by name, 404 for others.
    static HttpServer serve(Map<String, byte[]> files) {
        try {
            // Port 0 lets the system pick a free port, which is read back below for the launcher
            // URL.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
                // A length of -1 tells HttpServer there is no body, which fits a 404.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            System.setProperty("gameclient.launcher",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            return server;
        } catch (IOException e) {
            // A field initialiser can't throw IOException here, so a failed start becomes a test
            // error.
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void checkOffersOnlyANewerWellFormedVersion() {
        // check has to skip the leading byte-order mark for the fields to parse.
        files.put("app.json", ("\uFEFF{\"versionCode\":2,\"versionName\":\"1.1\",\"apk\":\"g.apk\","
                + "\"sha256\":\"ab\",\"size\":5,\"required\":false}").getBytes(UTF_8));
        AppUpdater.Info info = AppUpdater.check(app);
        assertEquals(2, info.versionCode);
        assertEquals("1.1", info.versionName);
        assertEquals("g.apk", info.apk);
        assertEquals("ab", info.sha256);
        assertEquals(5, info.size);
        assertFalse(info.required);

        // With only versionCode given, the name falls back to its digits, the file to
        // GameClient.apk, the hash to empty and the size to -1, and the update counts as required.
        files.put("app.json", "{\"versionCode\":3}".getBytes(UTF_8));
        info = AppUpdater.check(app);
        assertEquals("3", info.versionName);
        assertEquals("GameClient.apk", info.apk);
        assertEquals("", info.sha256);
        assertEquals(-1, info.size);
        assertTrue(info.required);

        // Version 1 is not newer than the app under test, so there is no offer; truncated JSON and
        // a 404 also give null rather than an exception.
        files.put("app.json", "{\"versionCode\":1}".getBytes(UTF_8));
        assertNull(AppUpdater.check(app));
        files.put("app.json", "{\"versionCode\":".getBytes(UTF_8));
        assertNull(AppUpdater.check(app));
        files.remove("app.json");
        assertNull(AppUpdater.check(app));
    }

    @Test
    public void downloadReportsProgressAndChecksTheHash() throws IOException {
        // 3 << 20 is 3,145,728 zero bytes, three whole megabytes.
        files.put("g.apk", new byte[3 << 20]);
        AppUpdater.Info info = new AppUpdater.Info();
        info.apk = "g.apk";
        info.versionName = "2.0";
        // The hash is given in upper case, so the comparison has to ignore case for this download
        // to pass.
        info.sha256 = "BBD05CF6097AC9B1F89EA29D2542C1B7B67EE46848393895F5A9E43FA1F621E5";
        List<String> texts = new ArrayList<>();
        List<Float> fractions = new ArrayList<>();
        File apk = AppUpdater.download(app, info, (text, fraction) -> {
            texts.add(text);
            fractions.add(fraction);
        });
        assertEquals(app.getCacheDir(), apk.getParentFile());
        assertEquals(3 << 20, apk.length());
        assertEquals("Downloading version 2.0... 0 / 3 MB", texts.get(0));
        // The first report already has a fraction above 0 while its text shows 0 MB, so megabytes
        // are rounded down: after, say, 65,536 bytes the fraction would be about 0.021.
        assertTrue(fractions.get(0) > 0 && fractions.get(fractions.size() - 1) <= 1);

        info.sha256 = "00";
        try {
            AppUpdater.download(app, info, (text, fraction) -> {});
            fail();
        } catch (IOException e) {
            assertEquals("the download is damaged, try again", e.getMessage());
        }
        // A hash mismatch leaves no file at the path the first download returned.
        assertFalse(apk.exists());
    }

    @Test
    public void installCommitsASessionAndFollowsItsStatus() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        AppUpdater.install(activity, apk);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("net.gameclient.game", sessions.get(0).getAppPackageName());

        // Robolectric answers the commit at once with a status intent that
        // carries no status, which the receiver takes for a failure.
        Intent confirm = new Intent(Intent.ACTION_VIEW);
        // setPackage makes the broadcast explicit, so only this app's receiver gets it.
        app.sendBroadcast(new Intent("net.gameclient.game.INSTALL_STATUS")
                .setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // Idling the main looper delivers the broadcast and runs the receiver before the checks.
        ShadowLooper.idleMainLooper();
        // A pending-user-action status makes the receiver start the confirm intent carried in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getAction());
        assertEquals("Update not installed: null", ShadowToast.getTextOfLatestToast());
    }
}
