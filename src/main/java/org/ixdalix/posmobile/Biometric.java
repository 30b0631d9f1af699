package org.ixdalix.posmobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/** Biometric confirmation through the system BiometricPrompt.
 *
 *  <p>{@link #authenticate} shows the prompt; the caller then polls
 *  {@link #state} (0 = running, 1 = recognised, 2 = cancelled / failed) and
 *  {@link #message} (the reason, when it failed) until the state isn't 0.</p> */
public class Biometric {
    public static volatile String message = "";  // why it failed, empty when cancelled by the user
    public static volatile int state = 0;        // 0 running, 1 ok, 2 cancelled / failed

    /**
     * From API 29 this asks whether biometrics can be used right now. Below that it only checks
     * for fingerprint hardware, so it can return true on a device with nothing enrolled.
     */
    public static boolean available(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager biometrics = context.getSystemService(BiometricManager.class);
            return biometrics != null
                   && biometrics.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        return context.getPackageManager()
                   .hasSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT);
    }

    public static void authenticate(final Activity activity,
                                    final String title, final String cancel) {
        // Reset before the prompt is posted to the UI thread, so a poll made right after this call
        // sees 0 and not the previous outcome.
        state = 0;
        message = "";
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                        .setTitle(title)
                        .setNegativeButton(cancel, activity.getMainExecutor(),
                                           new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // The negative button ends with state 2 and the message left
                                // empty, the same as a user cancel.
                                state = 2;
                            }
                        })
                        .build();
                    // The CancellationSignal isn't kept, so the prompt can't be cancelled from
                    // code. It ends only through one of the callbacks.
                    prompt.authenticate(new CancellationSignal(),
                                        activity.getMainExecutor(),
                                        new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            state = 1;
                        }
                        @Override public void onAuthenticationError(int code, CharSequence error) {
                            // The user dismissing the prompt (negative button /
                            // back) is a normal outcome, not an error to show.
                            message = (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                       || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                                       || code == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON)
                                      ? "" : String.valueOf(error);
                            // Written after message, because state is volatile: a poller that sees
                            // 2 also sees the final message.
                            state = 2;
                        }
                    });
                } catch (Throwable e) {
                    // String.valueOf turns a throwable without a message into the text "null".
                    message = String.valueOf(e.getMessage());
                    state = 2;
                }
            }
        });
    }
}
