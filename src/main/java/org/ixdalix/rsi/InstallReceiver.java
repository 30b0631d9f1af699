package org.ixdalix.rsi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Brings the app back up once Android has replaced the package, if a
 * relaunch was armed by {@link SelfInstaller}.
 */
public final class InstallReceiver extends BroadcastReceiver {

    /**
     * relaunch decides on its own whether anything was armed. A package replacement with no marker
     * and no staged APK only logs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action becomes "null", which matches no action.
        final String action = intent == null ? "" : String.valueOf(intent.getAction());
        Log.i("rsi.install", "received " + action);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
            SelfInstaller.relaunch(context, "package replaced");
    }
}
