/*
 * Static one-line wrappers that call newer platform methods on the object they are given and
 * return its result unchanged. None of them checks the running version, so callers gate each call
 * on Build.VERSION.SDK_INT first, as EliaMUActivity does before startForegroundService.
 */
package org.libsdl.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.view.PointerIcon;
import android.view.WindowManager;

// Calls into platform APIs that are newer than the oldest supported
// Android version, kept out of the calling classes.
public final class ApiCompat {

    public static int getDeviceId(AudioDeviceInfo info) {
        return info.getId();
    }

    public static void setPointerIcon(SDLSurface surface, PointerIcon icon) {
        surface.setPointerIcon(icon);
    }

    /**
     * Only writes the field; the window changes mode only after the caller passes these params
     * back through setAttributes, as requestFastestRefreshRate does.
     */
    public static void setPreferredDisplayModeId(WindowManager.LayoutParams attrs, int id) {
        attrs.preferredDisplayModeId = id;
    }

    // API 28 cutout modes
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }

    public static void startForeground(KeepAliveService svc, int id,
            Notification n, int type) {
        svc.startForeground(id, n, type);
    }

    public static boolean isInMultiWindowMode(SDLActivity a) {
        return a.isInMultiWindowMode();
    }

    // API 26 notification channels
    public static NotificationChannel newNotificationChannel(String id,
            CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder newNotificationBuilder(Context ctx,
            String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    /**
     * Called only after a version check for API 26 or later in onCreate.
     */
    public static ComponentName startForegroundService(EliaMUActivity a,
            Intent intent) {
        return a.startForegroundService(intent);
    }

    /**
     * Returns Object, so the caller must cast to the service class it asked for.
     */
    public static Object getSystemService(KeepAliveService svc, Class<?> type) {
        return svc.getSystemService(type);
    }
}
