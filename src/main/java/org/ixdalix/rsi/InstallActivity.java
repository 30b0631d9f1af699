/*
 * Handles the status intents that the installer session reports, both on creation and when a
 * running instance receives a new intent, and finishes after each one. The status picks the path:
 * success relaunches the app through SelfInstaller, a pending user action forwards the system's
 * confirmation screen, and any other status clears the relaunch marker and records a note.
 */
package org.ixdalix.rsi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives the outcome of the PackageInstaller session committed by
 * {@link SelfInstaller#install}: starts the confirmation Android asks for,
 * relaunches the app on success and records why the install failed otherwise.
 */
public final class InstallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // A missing intent or status extra counts as a failure, so it lands in the default branch.
        int status = intent != null
            ? intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                  PackageInstaller.STATUS_FAILURE)
            : PackageInstaller.STATUS_FAILURE;
        String message = intent == null ? ""
            : intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i("rsi.install", "status " + status
            + (message == null ? "" : " \u2014 " + message));
        switch (status) {
        case PackageInstaller.STATUS_SUCCESS:
            // Installed: bring the app back up.
            SelfInstaller.relaunch(this, "status success");
            break;
        case PackageInstaller.STATUS_PENDING_USER_ACTION: {
            Intent confirm =
                intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(confirm);
            }
            break; }
        default:
            // Removing the marker means a later relaunch call only proceeds if staged APKs are
            // still present.
            SelfInstaller.disarmRelaunch(this);
            SelfInstaller.note(this,
                status == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? "The install was cancelled"
                    : "Android refused the install (" + status + "): "
                        + (message != null ? message : ""));
            break;
        }
        // Every branch ends here, so the activity never stays on screen.
        finish();
    }
}
