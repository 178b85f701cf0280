/*
 * Robolectric tests of EliaMUActivity. They check that it is the launcher entry, that it starts
 * KeepAliveService on creation and stops it on destroy, that it picks a display mode and surface
 * frame rate, and that it offers updates served by the same local server as AppUpdaterTest. Update
 * checks finish off the main thread, so the tests poll with await, which idles the main looper
 * between sleeps so that posted results reach the UI.
 */
package org.libsdl.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDisplayManager.ModeBuilder.modeBuilder;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EliaMUActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Starting the server also sets gameclient.launcher, and this has to happen before any
     * activity checks for updates.
     */
    private final HttpServer server = AppUpdaterTest.serve(files);

    @After
    public void stop() {
        server.stop(0);
    }

    private static View content(EliaMUActivity activity) {
        // Child 0 of the content frame is the view passed to setContentView, which is the game
        // surface here.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    // Runs the main looper until the background work has given a result.
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        T found;
        // A null result means not ready yet; 1000 tries of 10 ms give up after about 10 seconds.
        for (int i = 0; (found = result.get()) == null; i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return found;
    }

    @Test
    public void launchShowsItsSurfaceAndRunsTheKeepAliveService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EliaMUActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<EliaMUActivity> game =
                Robolectric.buildActivity(EliaMUActivity.class, launch).setup();
        // The surface's class is nested in EliaMUActivity, so the activity supplies its own
        // surface subclass.
        assertEquals(EliaMUActivity.class, content(game.get()).getClass().getEnclosingClass());
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        game.destroy();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void asksForTheFastestRateAtTheCurrentResolution() {
        // Robolectric's default display is 320x470, so modes 0 and 1 match it. Mode 2 is faster at
        // 120 Hz but has a different size, which leaves mode 1 at 90 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                modeBuilder(0).setWidth(320).setHeight(470).setRefreshRate(60).build(),
                modeBuilder(1).setWidth(320).setHeight(470).setRefreshRate(90).build(),
                modeBuilder(2).setWidth(640).setHeight(940).setRefreshRate(120).build());
        EliaMUActivity game = Robolectric.buildActivity(EliaMUActivity.class).setup().get();
        assertEquals(1, game.getWindow().getAttributes().preferredDisplayModeId);
        // The static sFastestRate is also set, and the surface later passes it to setFrameRate.
        assertEquals(90f, EliaMUActivity.sFastestRate, 0f);

        float[] asked = new float[3];
        Surface surface = new Surface(new SurfaceTexture(0)) {
            @Override
            public void setFrameRate(float rate, int compatibility, int strategy) {
                asked[0] = rate;
                asked[1] = compatibility;
                asked[2] = strategy;
            }
        };
        // The proxy returns null from every other method, so the code under test may call only
        // getSurface or methods returning objects or void; a method with a primitive return type
        // would throw.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        ((SDLSurface) content(game)).surfaceChanged(holder, 0, 320, 470);
        // Compatibility and strategy are ints stored as floats, so an exact comparison holds.
        assertArrayEquals(new float[] {90f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                Surface.CHANGE_FRAME_RATE_ALWAYS}, asked, 0f);
    }

    @Test
    public void offersANewerVersionAndInstallsIt() throws InterruptedException {
        // app.json names no apk, so the default GameClient.apk is fetched; with no sha256 given,
        // the empty hash lets the download through.
        files.put("GameClient.apk", new byte[] {1, 2, 3});
        files.put("app.json", "{\"versionCode\":2,\"versionName\":\"2.0\",\"required\":false}"
                .getBytes(UTF_8));
        Robolectric.buildActivity(EliaMUActivity.class).setup();
        AlertDialog offer = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Version 2.0 is available.", shadowOf(offer).getMessage());
        assertEquals("Later", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("net.gameclient.game", await(() -> app.getPackageManager()
                .getPackageInstaller().getAllSessions().stream().findFirst().orElse(null))
                .getAppPackageName());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog shown during the download is dismissed once the install starts.
        assertFalse(progress.isShowing());

        // A required update can't be put off; a damaged download says so.
        files.put("app.json", "{\"versionCode\":2,\"versionName\":\"2.1\",\"sha256\":\"00\"}"
                .getBytes(UTF_8));
        // Version 2 is still newer than the app, and a second activity runs its own check.
        Robolectric.buildActivity(EliaMUActivity.class).setup();
        AlertDialog required = await(() ->
                ShadowAlertDialog.getLatestAlertDialog() != offer ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertFalse(shadowOf(required).isCancelable());
        // The Later button is hidden rather than removed.
        assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first toast came from the first install's status.
        assertEquals("Update failed: the download is damaged, try again",
                await(() -> ShadowToast.shownToastCount() == 2 ? ShadowToast.getTextOfLatestToast() : null));
    }
}
