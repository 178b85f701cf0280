/*
 * Starts the service through Robolectric and checks that its foreground notification uses a
 * channel the NotificationManager knows. It then checks that a later start with a null intent, as
 * a sticky restart delivers, still returns START_STICKY.
 */
package org.libsdl.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test
    public void runsInTheForegroundOnAChannelThatExists() {
        KeepAliveService svc = Robolectric.buildService(KeepAliveService.class)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertNotNull(svc.getSystemService(NotificationManager.class)
                .getNotificationChannel(n.getChannelId()));
        assertEquals(Service.START_STICKY, svc.onStartCommand(null, 0, 2));
    }
}
