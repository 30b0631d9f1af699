/*
 * Checks how InstallActivity handles the status PackageInstaller reports for a session. Before
 * each test, SelfInstaller.install creates a shadow session and its status PendingIntent. report
 * fills that PendingIntent with a status, sends it, and creates InstallActivity from the intent it
 * started. Success relaunches QtActivity and removes the relaunch marker. Pending user action
 * starts the confirmation in a new task and keeps the marker. Failures remove the marker and write
 * a reason to ota/last-install.txt. The activity is finishing in every case.
 */
package org.ixdalix.rsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Relaunch marker that install arms; each outcome is checked for whether it keeps or removes
     * this file.
     */
    private final File marker = new File(app.getFilesDir(), "ota/relaunch");

    @Before public void install() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
        // An empty string means install succeeded; any content serves as the APK here.
        assertEquals("", SelfInstaller.install(app, apk.getPath()));
    }

    /** Reports the session's outcome as Android does, through its status IntentSender, and
     *  starts InstallActivity with the intent that arrives. */
    private Activity report(Intent fillIn) throws Exception {
        int session = app.getPackageManager().getPackageInstaller()
                         .getMySessions().get(0).getSessionId();
        // FLAG_NO_CREATE finds the PendingIntent that install made, matched by session id and the
        // INSTALL_STATUS intent, instead of making a new one; FLAG_MUTABLE lets send merge the
        // fill-in extras.
        PendingIntent.getActivity(app, session,
            new Intent(app, InstallActivity.class).setAction("org.ixdalix.rsi.INSTALL_STATUS"),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, fillIn);
        // Sending only records the start; building the activity from the recorded intent runs its
        // onCreate with the status extras.
        Intent delivered = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(InstallActivity.class, delivered).create().get();
    }

    private static Intent status(int status, String message) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                           .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    private String note() throws Exception {
        return Files.readString(new File(app.getFilesDir(), "ota/last-install.txt").toPath());
    }

    @Test public void successRelaunchesTheApp() throws Exception {
        // After create, the next started activity is the relaunch that InstallActivity issued.
        Activity activity = report(status(PackageInstaller.STATUS_SUCCESS, null));
        assertEquals(QtActivity.class.getName(),
                     shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(marker.exists());
        assertTrue(activity.isFinishing());
    }

    @Test public void pendingUserActionStartsTheConfirmation() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Activity activity = report(status(PackageInstaller.STATUS_PENDING_USER_ACTION, null)
                                       .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The marker stays armed because the install is still waiting for the user to confirm it.
        assertTrue(marker.exists());
        assertTrue(activity.isFinishing());
    }

    @Test public void failuresDisarmAndNoteWhy() throws Exception {
        Activity activity = report(status(PackageInstaller.STATUS_FAILURE, "bad signature"));
        assertFalse(marker.exists());
        // The note combines the raw status, here STATUS_FAILURE with the value 1, and the message
        // Android supplied.
        assertEquals("Android refused the install (1): bad signature", note());
        assertTrue(activity.isFinishing());

        // A second report in the same test looks up the first session again; an aborted status
        // with no message writes its own fixed text over the earlier note.
        report(status(PackageInstaller.STATUS_FAILURE_ABORTED, null));
        assertEquals("The install was cancelled", note());
    }
}
