package org.ixdalix.rsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a downloaded APK over this app through PackageInstaller and brings
 * the app back up once the install is done.
 */
public final class SelfInstaller {

    private static final String TAG = "rsi.install";

    private static File otaDir(Context context) {
        // App-private storage for the staged APK and the install markers.
        return new File(context.getFilesDir(), "ota");
    }

    /**
     * Leaves a marker so that the app is relaunched once the install
     * completes; the marker holds the given detail.
     */
    public static void armRelaunch(Context context, String detail) {
        try {
            // The result of mkdirs is ignored. If the directory is missing, FileWriter throws and
            // only a warning is logged.
            otaDir(context).mkdirs();
            try (FileWriter marker =
                       new FileWriter(new File(otaDir(context), "relaunch"))) {
                marker.write(detail == null ? "" : detail);
            }
        } catch (Exception failure) {
            Log.w(TAG, "could not arm the relaunch: " + failure);
        }
    }

    /** Removes the relaunch marker. */
    public static void disarmRelaunch(Context context) {
        try {
            // delete returns false without throwing when there is no marker, so calling this when
            // nothing is armed is harmless.
            new File(otaDir(context), "relaunch").delete();
        } catch (Exception ignored) {
            // Best effort.
        }
    }

    /**
     * Brings the app forward when a relaunch was armed or APKs are staged,
     * removing the marker and the staged APKs. Returns whether the app could
     * be brought up.
     */
    public static boolean relaunch(Context context, String detail) {
        final File marker = new File(otaDir(context), "relaunch");
        // listFiles returns null when the directory doesn't exist or can't be read.
        final File[] staged = otaDir(context).listFiles(
            (directory, name) -> name.endsWith(".apk"));
        final boolean armed = marker.exists();
        // Either the marker or a staged APK is enough. The app still comes back when writing the
        // marker failed but an APK was left in the directory.
        if (!armed && (staged == null || staged.length == 0)) {
            Log.i(TAG, "no relaunch armed (" + detail + ")");
            return false;
        }
        // Disarm before launching.
        disarmRelaunch(context);
        if (staged != null) {
            for (File apk : staged) {
                apk.delete();
            }
        }
        Intent launch =
            context.getPackageManager()
                   .getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            // No launcher intent: start Qt's activity directly.
            launch = new Intent(Intent.ACTION_MAIN)
                         .addCategory(Intent.CATEGORY_LAUNCHER)
                         .setClassName(context.getPackageName(),
                                       "org.qtproject.qt.android.bindings.QtActivity");
        }
        // NEW_TASK with CLEAR_TASK drops the existing task, so the app starts fresh on the new
        // code.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            context.startActivity(launch);
            // The overlay permission is only logged. Android 10 and later block activity starts
            // from the background unless the app holds it.
            Log.i(TAG, "relaunched " + launch.getComponent()
                     + " (" + detail + ", may draw over apps: "
                     + mayRelaunch(context) + ")");
            return true;
        } catch (Exception failure) {
            Log.w(TAG, "relaunch failed (" + detail + "): " + failure);
            // The note tells the user to open the app by hand.
            note(context, "Updated \u2014 open the app again (" + failure + ")");
            return false;
        }
    }

    /**
     * Writes the latest install note to last-install.txt, replacing the
     * previous one.
     */
    public static void note(Context context, String message) {
        try {
            otaDir(context).mkdirs();
            try (FileWriter note =
                       new FileWriter(new File(otaDir(context), "last-install.txt"))) {
                // FileWriter truncates, so only the latest note is kept.
                note.write(message);
            }
        } catch (Exception ignored) {
            // The note is a nicety.
        }
    }

    /** Whether the app may draw over other apps. */
    public static boolean mayRelaunch(Context context) {
        return android.provider.Settings.canDrawOverlays(context);
    }

    /** The package that installed this app, or empty when unknown. */
    public static String installer(Context context) {
        String installing;
        try {
            // getInstallSourceInfo throws when the package isn't found. The catch turns that into
            // "".
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                installing = context.getPackageManager()
                                    .getInstallSourceInfo(context.getPackageName())
                                    .getInstallingPackageName();
            } else {
                installing = context.getPackageManager()
                                    .getInstallerPackageName(context.getPackageName());
            }
        } catch (Exception unknown) {
            return "";
        }
        return installing == null ? "" : installing;
    }

    /** Opens the system screen where the "Draw over other apps" permission
     *  is granted to this app. */
    public static void askRelaunch(Context context) {
        final Intent settings =
            new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                       android.net.Uri.parse("package:"
                                             + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settings);
    }

    /**
     * Hands a downloaded APK to the system installer.
     *
     * @return an empty string on success, otherwise what went wrong.
     */
    public static String install(Context context, String path) {
        try {
            final File apk = new File(path);
            final PackageInstaller installer =
                context.getPackageManager().getPackageInstaller();
            // Abandon sessions this app left behind.
            for (PackageInstaller.SessionInfo stale : installer.getMySessions()) {
                try {
                    installer.abandonSession(stale.getSessionId());
                } catch (Exception ignored) {
                    // Best effort.
                }
            }
            final PackageInstaller.SessionParams parameters =
                new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The session only accepts an APK with this app's package name; any other package
            // fails the install.
            parameters.setAppPackageName(context.getPackageName());
            parameters.setSize(apk.length());
            // setRequireUserAction exists from API 31. Android may still ask, which arrives as
            // STATUS_PENDING_USER_ACTION.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // Let Android skip the confirmation where it can.
                parameters.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }

            final int id = installer.createSession(parameters);
            final PackageInstaller.Session session = installer.openSession(id);
            try (OutputStream out =
                     session.openWrite(context.getPackageName() + ".apk",
                                       0, apk.length());
                 InputStream in = new FileInputStream(apk)) {

                byte[] buffer = new byte[64 * 1024];
                // read returns -1 at the end of the file. An empty file writes nothing.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                // fsync runs before the stream closes, so the bytes are on disk before commit.
                session.fsync(out);
            } catch (Exception failure) {
                // A session without the APK is of no use; abandon it.
                session.abandon();
                throw failure;
            }

            // Android reports the outcome of the session to InstallActivity.
            final Intent status =
                new Intent(context, InstallActivity.class)
                    .setAction("org.ixdalix.rsi.INSTALL_STATUS");
            // The session id as request code gives each session its own PendingIntent. From API 31
            // it must be mutable so Android can add the status extras.
            final PendingIntent result = PendingIntent.getActivity(
                context, id, status,
                PendingIntent.FLAG_UPDATE_CURRENT
                | (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                       ? PendingIntent.FLAG_MUTABLE : 0));
            // Arm the relaunch before committing.
            armRelaunch(context, apk.getName());
            session.commit(result.getIntentSender());
            session.close();
            // "" means only that the APK was handed over. The result reaches InstallActivity
            // later.
            return "";
        } catch (Exception failure) {
            return failure.toString();
        }
    }
}
