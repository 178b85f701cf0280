/*
 * Updates the app in three steps that the caller runs in order. check downloads app.json from the
 * launcher base and returns its entry only when the versionCode is higher than the installed one.
 * download fetches the named APK into the cache and verifies its hash, and install streams that
 * file into a PackageInstaller session. check and download read the same launcher base, and a
 * status broadcast reports the install result to a receiver that install registers.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// In-game app update from the launcher's app.json. A failed check just
// means no update offer.
final class AppUpdater {
    private static final String TAG = "GameClient";
    private static final String ACTION_STATUS =
            "net.gameclient.game.INSTALL_STATUS";

    /**
     * Filled by check from app.json, with defaults for every key except versionCode.
     */
    static final class Info {
        int versionCode;
        String versionName;
        String apk;
        String sha256;
        long size;
        /**
         * Defaults to true when the manifest omits the key.
         */
        boolean required;
    }

    // The launcher's address, set by the system property gameclient.launcher.
    private static String launcher() {
        // Read on every call, so check and download use the same base unless the property changes
        // between them; file names are appended directly, so the base must end with a slash.
        return System.getProperty("gameclient.launcher",
                "https://gameclient.example/launcher/mobile/");
    }

    // The online version if one exists and beats the installed version,
    // null otherwise.
    static Info check(Context ctx) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    launcher() + "app.json")
                    .openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setUseCaches(false);
            // Any status other than 200 means no offer, not an error.
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return null;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] scratch = new byte[8192];
                int read;
                while ((read = in.read(scratch)) > 0) buf.write(scratch, 0, read);
            }
            conn.disconnect();
            String text = buf.toString("UTF-8");
            // A leading byte order mark would make JSONObject fail, so it is stripped first.
            if (!text.isEmpty() && text.charAt(0) == 0xFEFF) text = text.substring(1);
            JSONObject m = new JSONObject(text);
            Info info = new Info();
            // getInt throws when versionCode is missing or not a number, and the catch below turns
            // that into null.
            info.versionCode = m.getInt("versionCode");
            // Falls back to the code's digits, so versionCode 42 shows as "42".
            info.versionName = m.optString("versionName", String.valueOf(info.versionCode));
            info.apk = m.optString("apk", "GameClient.apk");
            info.sha256 = m.optString("sha256", "");
            // -1 marks an unknown size, and download then uses the Content-Length header instead.
            info.size = m.optLong("size", -1);
            info.required = m.optBoolean("required", true);
            // An equal version also gives null.
            return info.versionCode > installedVersion(ctx) ? info : null;
        } catch (Exception e) {
            Log.w(TAG, "app update check", e);
            return null;
        }
    }

    static int installedVersion(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // From API 28 the long version code is cast to int. Any failure returns 0, so any
            // positive online versionCode counts as newer.
            return Build.VERSION.SDK_INT >= 28 ? (int) p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) { return 0; }
    }

    // Downloads the APK into cache, reporting progress, and verifies the
    // hash when the manifest carries one. Throws on failure.
    static File download(Context ctx, Info info, GameDataUpdater.Listener ui) throws IOException {
        // Fixed name, so each download overwrites the previous one.
        File out = new File(ctx.getCacheDir(), "update.apk");
        HttpURLConnection conn =
                (HttpURLConnection) new URL(launcher() + info.apk)
                        .openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        try {
            if (conn.getResponseCode() != 200)
                throw new IOException("HTTP " + conn.getResponseCode());
            // The manifest size wins over the header; if both are unknown, total stays at or below
            // zero, the text shows "?" and the fraction is -1.
            long total = info.size > 0 ? info.size : conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream();
                 OutputStream o = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                long done = 0, reported = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    o.write(buf, 0, n);
                    done += n;
                    // Reports once more than 524288 bytes have arrived since the last report, so a
                    // smaller file never reports. For example, 3,500,000 of 7,000,000 bytes shows
                    // "3 / 6 MB" (the shift by 20 rounds down to whole MiB) with fraction 0.5.
                    if (done - reported > (512 << 10)) {
                        reported = done;
                        ui.onProgress("Downloading version " + info.versionName + "... "
                                + (done >> 20) + " / "
                                + (total > 0 ? (total >> 20) + "" : "?") + " MB",
                                total > 0 ? (float) done / total : -1f);
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
        // An empty hash skips verification; the comparison ignores case against
        // GameDataUpdater.sha256 of the written file.
        if (!info.sha256.isEmpty()
                && !info.sha256.equalsIgnoreCase(GameDataUpdater.sha256(out))) {
            // Removes the bad file so it cannot be handed to install.
            out.delete();
            throw new IOException("the download is damaged, try again");
        }
        return out;
    }

    // Hands the APK to the system installer through a PackageInstaller
    // session; the user may have to confirm the install.
    static void install(Activity activity, File apk) {
        try {
            PackageInstaller installer =
                    activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Limits the session to this app's own package.
            params.setAppPackageName(activity.getPackageName());
            // The session id doubles as the PendingIntent request code.
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("GameClient.apk", 0, apk.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                // Status receiver for the install session: opens the
                // confirmation screen when the user must act, reports
                // failures otherwise.
                Context appContext = activity.getApplicationContext();
                IntentFilter filter = new IntentFilter(ACTION_STATUS);
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        int status = intent.getIntExtra(
                                PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE);
                        // The receiver stays registered after the confirmation screen, because the
                        // installer sends another status when it finishes. Any other status is
                        // final and unregisters it.
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (confirm != null) {
                                // Needed because the receiver starts the activity from a
                                // non-activity context.
                                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                c.startActivity(confirm);
                            }
                        } else {
                            c.unregisterReceiver(this);
                            if (status != PackageInstaller.STATUS_SUCCESS) {
                                Toast.makeText(c, "Update not installed: "
                                        + intent.getStringExtra(
                                                PackageInstaller.EXTRA_STATUS_MESSAGE), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                };
                // On API 33 and later, a dynamic receiver must declare whether it is exported;
                // NOT_EXPORTED keeps it from receiving this action from other apps.
                if (Build.VERSION.SDK_INT >= 33) {
                    appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(receiver, filter);
                }
                // The installer adds the status extras to this intent, and from API 31 a
                // PendingIntent must state its mutability, so MUTABLE is added there.
                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 31
                                ? PendingIntent.FLAG_MUTABLE : 0);
                // The package restriction makes the status broadcast go only to this app.
                Intent statusIntent = new Intent(ACTION_STATUS).setPackage(activity.getPackageName());
                try {
                    session.commit(PendingIntent.getBroadcast(
                            activity, id, statusIntent, piFlags).getIntentSender());
                } catch (RuntimeException e) {
                    appContext.unregisterReceiver(receiver);
                    throw e;
                }
            } catch (Exception e) {
                // Any failure after createSession discards the session, then rethrows to the outer
                // handler.
                installer.abandonSession(id);
                throw e;
            }
        } catch (Exception e) {
            // Errors never reach the caller; they are logged and shown as a toast.
            Log.w(TAG, "app update install", e);
            Toast.makeText(activity, "Update failed: "
                    + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only static members, so no instances.
     */
    private AppUpdater() {}
}
