/*
 * Checks SelfInstaller's static helpers under Robolectric shadows. install removes an earlier
 * session, hands the APK to a new session owned by the app and writes the APK's name to
 * ota/relaunch; on failure it returns the exception text. relaunch starts QtActivity in a fresh
 * task only when that marker or a staged ota/update.apk exists, and deletes whichever one it used.
 * mayRelaunch and askRelaunch check and request the overlay permission, and installer reports the
 * installing package.
 */
package org.ixdalix.rsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SelfInstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File ota = new File(app.getFilesDir(), "ota");

    @Test public void installHandsTheApkToASessionAndArmsTheRelaunch() throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A leftover session made before install; install must remove it, so getSessionInfo later
        // returns null for its id.
        int stale = installer.createSession(new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
        assertEquals("", SelfInstaller.install(app, apk.getPath()));
        assertNull(installer.getSessionInfo(stale));
        assertEquals(app.getPackageName(),
                     installer.getMySessions().get(0).getAppPackageName());
        // The marker holds the APK's file name, not its full path.
        assertEquals("update.apk", Files.readString(new File(ota, "relaunch").toPath()));
    }

    @Test public void installOfAMissingFileReturnsTheFailure() {
        // A failure comes back as the exception's text, starting with its class name, instead of
        // being thrown, and no session is left behind.
        assertTrue(SelfInstaller.install(app, "/missing/update.apk")
                       .startsWith("java.io.FileNotFoundException"));
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
    }

    @Test public void relaunchesOnlyWhenArmedOrStaged() throws Exception {
        // With neither a marker nor a staged APK, relaunch returns false and starts nothing.
        assertFalse(SelfInstaller.relaunch(app, "nothing"));
        assertNull(shadowOf(app).getNextStartedActivity());

        SelfInstaller.armRelaunch(app, "update.apk");
        assertTrue(SelfInstaller.relaunch(app, "armed"));
        assertFalse(new File(ota, "relaunch").exists());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(QtActivity.class.getName(), launch.getComponent().getClassName());
        // Masking ignores any other flags on the intent; both NEW_TASK and CLEAR_TASK must be set,
        // which gives a fresh task.
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(fresh, launch.getFlags() & fresh);

        // The marker was consumed above, so this call succeeds only because of the staged file in
        // ota, which it deletes.
        File staged = new File(ota, "update.apk");
        Files.write(staged.toPath(), new byte[] { 1 });
        assertTrue(SelfInstaller.relaunch(app, "staged"));
        assertFalse(staged.exists());
    }

    @Test public void overlayPermissionIsCheckedAndAskedFor() {
        // ShadowSettings sets what Settings.canDrawOverlays returns, and mayRelaunch follows it.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(SelfInstaller.mayRelaunch(app));
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(SelfInstaller.mayRelaunch(app));
        SelfInstaller.askRelaunch(app);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen targets this app through a package: URI built from the package name.
        assertEquals("package:org.ixdalix.posmobile", settings.getDataString());
    }

    @Test public void installerNamesTheInstallingPackage() {
        // Gives an empty string, not null, when no install source is recorded.
        assertEquals("", SelfInstaller.installer(app));
        shadowOf(app.getPackageManager())
            .setInstallSourceInfo(app.getPackageName(), "org.example.store", "org.example.store");
        assertEquals("org.example.store", SelfInstaller.installer(app));
    }
}
