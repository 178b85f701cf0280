/*
 * Runs the game on top of SDLActivity while keeping the display at its fastest refresh rate for
 * the current resolution and running KeepAliveService for the activity's lifetime.
 * requestFastestRefreshRate stores the rate in a static field that the custom surface reads in
 * surfaceChanged, and it runs again on every resume. onCreate also starts a background update
 * check, whose result moves through offerUpdate and downloadUpdate, and finally AppUpdater.install
 * back on the UI thread.
 */
package org.libsdl.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

// Game activity: asks for the panel's fastest refresh rate at the current
// resolution and runs the keep-alive service alongside the game.
public class EliaMUActivity extends SDLActivity {

    /**
     * Stays 0 until a mode lookup succeeds, and the surface skips setFrameRate while it is 0.
     */
    static float sFastestRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the surface exists, so the first surfaceChanged can already use the rate.
        requestFastestRefreshRate();
        // Start the keep-alive service; from Android 8 on as a foreground
        // service.
        try {
            Intent svc = new Intent(this, KeepAliveService.class);
            // A failure to start the service is logged and the game goes on without it.
            if (Build.VERSION.SDK_INT >= 26) {
                ApiCompat.startForegroundService(this, svc);
            } else {
                startService(svc);
            }
        } catch (Exception e) {
            Log.w("GameClient", "KeepAliveService not started", e);
        }
        // The network check runs off the UI thread, and the dialog is posted back to it.
        new Thread(() -> {
            AppUpdater.Info info = AppUpdater.check(this);
            if (info != null) runOnUiThread(() -> offerUpdate(info));
        }).start();
    }

    // A required update can't be put off.
    private void offerUpdate(AppUpdater.Info info) {
        // When required is false, both Back and Later dismiss the offer; when it is true, only
        // Update closes it.
        AlertDialog.Builder offer = new AlertDialog.Builder(this)
                .setMessage("Version " + info.versionName + " is available.")
                .setPositiveButton("Update", (d, which) -> downloadUpdate(info))
                .setCancelable(!info.required);
        if (!info.required) offer.setNegativeButton("Later", null);
        offer.show();
    }

    private void downloadUpdate(AppUpdater.Info info) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Stays indeterminate until a report arrives with a known total.
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setMessage("Downloading version " + info.versionName + "...");
        progress.show();
        new Thread(() -> {
            try {
                // The listener runs on the download thread, so every update is posted to the UI
                // thread. A fraction of -1 keeps the bar indeterminate, and 0.5 sets it to 50.
                File apk = AppUpdater.download(this, info, (text, fraction) -> runOnUiThread(() -> {
                    progress.setMessage(text);
                    progress.setIndeterminate(fraction < 0);
                    if (fraction >= 0) progress.setProgress((int) (fraction * 100));
                }));
                runOnUiThread(() -> {
                    progress.dismiss();
                    // install needs the activity and shows toasts, so it runs on the UI thread
                    // after the dialog is gone.
                    AppUpdater.install(this, apk);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.dismiss();
                    Toast.makeText(this, "Update failed: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on each resume, keeping sFastestRate and the window's preferred mode current.
        requestFastestRefreshRate();
    }

    // On API 31+, ask the surface for the fastest refresh rate found.
    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context) {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                super.surfaceChanged(holder, format, width, height);
                // Needs both API 31 for setFrameRate and a rate found by
                // requestFastestRefreshRate. CHANGE_FRAME_RATE_ALWAYS lets the display switch even
                // when the switch is not seamless.
                if (Build.VERSION.SDK_INT >= 31 && sFastestRate > 0f) {
                    try {
                        holder.getSurface().setFrameRate(sFastestRate,
                                Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                                Surface.CHANGE_FRAME_RATE_ALWAYS);
                    } catch (Exception e) {
                        Log.w("GameClient", "setFrameRate failed", e);
                    }
                }
            }
        };
    }

    private void requestFastestRefreshRate() {
        // Display.Mode and getSupportedModes need API 23.
        if (Build.VERSION.SDK_INT < 23) return;
        try {
            Display d = getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode();
            // Starting from the current mode means the result is never slower than it. For
            // example, with modes 1080x2400 at 60, 90 and 120 Hz and 1440x3200 at 120 Hz, a
            // 1080x2400 display picks 1080x2400 at 120 Hz.
            Display.Mode best = cur;
            for (Display.Mode m : d.getSupportedModes()) {
                // Same resolution, highest refresh rate.
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                        && m.getPhysicalHeight() == cur.getPhysicalHeight()
                        && m.getRefreshRate() > best.getRefreshRate()) best = m;
            }
            sFastestRate = best.getRefreshRate();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Writes the attributes only when the preferred mode differs, which avoids a needless
            // window update on every resume.
            if (lp.preferredDisplayModeId != best.getModeId()) {
                ApiCompat.setPreferredDisplayModeId(lp, best.getModeId());
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            Log.w("GameClient", "refresh rate request failed", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the service this activity started in onCreate, before SDL's own teardown.
        stopService(new Intent(this, KeepAliveService.class));
        super.onDestroy();
    }
}
