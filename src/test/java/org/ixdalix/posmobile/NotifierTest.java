/*
 * Checks Notifier under Robolectric. requestPermission asks for POST_NOTIFICATIONS with request
 * code 7402, and only while that permission is not granted. post creates a high-importance
 * register channel and shows a notification under the given id whose tap opens QtActivity. cancel
 * then removes that notification by id.
 */
package org.ixdalix.posmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test public void asksForThePermissionOnlyWhileItIsMissing() {
        Activity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        Notifier.requestPermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7402, request.requestCode);
        assertArrayEquals(new String[] { PERMISSION }, request.requestedPermissions);

        // A second activity is used because the first one's shadow still holds its earlier
        // request; granting through the application shadow makes the permission held before the
        // call.
        Activity granted = Robolectric.buildActivity(QtActivity.class).setup().get();
        shadowOf(app).grantPermissions(PERMISSION);
        Notifier.requestPermission(granted);
        // Null means no request was made at all, not a request with an empty list.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test public void postsOnTheRegisterChannelAndCancels() {
        // Called with the Application rather than an activity, so post needs only a Context.
        Notifier.post(app, 5, "Register", "Sale", "Paid in full");
        NotificationChannel channel = manager.getNotificationChannel("register");
        assertEquals("Register", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Paid in full", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is a PendingIntent; its shadow keeps the wrapped intent, and that
        // intent's component shows a tap opens QtActivity.
        assertEquals(QtActivity.class.getName(), shadowOf(notification.contentIntent)
                         .getSavedIntent().getComponent().getClassName());
        Notifier.cancel(app, 5);
        // After cancel the shadow has no notification under id 5.
        assertNull(shadowOf(manager).getNotification(5));
    }
}
