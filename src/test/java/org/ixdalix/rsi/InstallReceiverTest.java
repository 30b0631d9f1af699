/*
 * Checks InstallReceiver after SelfInstaller.armRelaunch has written the relaunch marker. An
 * ACTION_MY_PACKAGE_REPLACED broadcast, delivered once the main looper idles, starts QtActivity. A
 * direct call with ACTION_PACKAGE_REPLACED starts nothing and leaves the marker in place.
 */
package org.ixdalix.rsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void arm() {
        SelfInstaller.armRelaunch(app, "update.apk");
    }

    @Test public void packageReplacedBringsTheAppBack() {
        // Sent through the application so a registered receiver gets it; delivery waits until the
        // main looper idles.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(QtActivity.class.getName(),
                     shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void otherBroadcastsRelaunchNothing() {
        // Calls onReceive directly, bypassing any intent filter, so the receiver itself must
        // ignore the other action.
        new InstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new File(app.getFilesDir(), "ota/relaunch").exists());
    }
}
