/*
 * Drives the app's Java side in one Robolectric run and prints each result instead of asserting
 * it. It registers the in-memory keystore provider, starts the launcher activity, then calls
 * Notifier, SecretStore, Biometric and SelfInstaller with that activity. The install step creates
 * a PackageInstaller session, and the test fires that session's status PendingIntent with a
 * success status to start InstallActivity. A package-replaced broadcast then shows whether
 * InstallReceiver relaunches anything. The order matters: install must run before the session
 * lookup, and the success relaunch disarms the marker before the broadcast.
 */
package org.ixdalix.posmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import org.ixdalix.rsi.InstallActivity;
import org.ixdalix.rsi.SelfInstaller;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;

/** Runs the app's Java side as Android and the Qt app do: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test public void run() throws Exception {
        // Android: registers its Keystore provider at process start, then starts the launcher.
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher through the package manager instead of naming QtActivity, so the
        // run starts whichever activity is declared as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume, so it is running when the
        // calls below receive it.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
            .getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Android started " + activity.getClass().getName());

        // The Qt side, with its running activity.
        Notifier.requestPermission(activity);
        // Prints the first permission of the last request the shadow activity recorded;
        // NotifierTest shows this is POST_NOTIFICATIONS while that permission is not granted.
        System.out.println("Notifier.requestPermission asked for "
            + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // write reports success as a boolean and read returns the plaintext; after remove, read
        // gives an empty string, which the quotes around it make visible.
        System.out.println("SecretStore.write -> " + SecretStore.write(activity, "token", "s3cret"));
        System.out.println("SecretStore.read -> " + SecretStore.read(activity, "token"));
        SecretStore.remove(activity, "token");
        System.out.println("SecretStore.read after remove -> \""
            + SecretStore.read(activity, "token") + "\"");

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Posts id 1 on the channel named Register; the notification is then read back by that id,
        // and the channel by its id register.
        Notifier.post(activity, 1, "Register", "Sale", "Paid in full");
        System.out.println("Notifier.post -> \"" + shadowOf(manager).getNotification(1)
            .extras.getString(Notification.EXTRA_TITLE) + "\" on channel "
            + manager.getNotificationChannel("register").getName());
        Notifier.cancel(activity, 1);
        // size counts the notifications still posted, so 0 confirms the cancel by id.
        System.out.println("Notifier.cancel -> " + shadowOf(manager).size() + " left");

        // The device has a finger enrolled, and the user touches the sensor.
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class)))
            .setCanAuthenticate(true);
        System.out.println("Biometric.available -> " + Biometric.available(activity));
        Biometric.authenticate(activity, "Confirm the sale", "Cancel");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // authenticate leaves state at 0 until the queued success callback runs, so the looper is
        // idled until state changes.
        while (Biometric.state == 0)
            shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Biometric.state -> " + Biometric.state);
        // Prints an empty string here because no install source was set; SelfInstallerTest sets
        // one to get a package name back.
        System.out.println("SelfInstaller.installer -> \"" + SelfInstaller.installer(activity) + "\"");
        System.out.println("SelfInstaller.mayRelaunch -> " + SelfInstaller.mayRelaunch(activity));

        // Any bytes will do: install returns an empty string on success, as InstallActivityTest
        // shows with three arbitrary bytes.
        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), "the downloaded update".getBytes(StandardCharsets.UTF_8));
        System.out.println("SelfInstaller.install -> \""
            + SelfInstaller.install(activity, apk.getPath()) + "\"");

        // Android: reports the outcome through the session's status IntentSender.
        int session = app.getPackageManager().getPackageInstaller()
                         .getMySessions().get(0).getSessionId();
        // FLAG_NO_CREATE makes getActivity find the PendingIntent that install made, matched by
        // the session id as request code and the INSTALL_STATUS intent, instead of creating one.
        // FLAG_MUTABLE lets send merge the EXTRA_STATUS fill-in.
        PendingIntent.getActivity(app, session,
            new Intent(app, InstallActivity.class).setAction("org.ixdalix.rsi.INSTALL_STATUS"),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
            .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                                                PackageInstaller.STATUS_SUCCESS));
        // Sending only queues the InstallActivity start, so the activity is built from the queued
        // intent and created, which runs its onCreate on the status.
        Robolectric.buildActivity(InstallActivity.class, shadowOf(app).getNextStartedActivity())
            .create();
        // The next started activity is the one InstallActivity launched on success, which
        // InstallActivityTest shows to be QtActivity.
        System.out.println("InstallActivity started "
            + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Android: the package is replaced. The relaunch above has already disarmed.
        shadowOf(app).clearNextStartedActivities();
        // Routes Robolectric's captured log to stdout, so any log lines the receiver writes appear
        // in the run's output.
        ShadowLog.stream = System.out;
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Nothing is expected here, since the success relaunch already removed the relaunch
        // marker.
        System.out.println("InstallReceiver started "
            + (started == null ? "nothing" : started.getComponent().getClassName()));
    }
}
