/*
 * Checks Biometric's static state and message fields under Robolectric. available mirrors what the
 * shadow BiometricManager reports. authenticate resets state to 0 and message to empty. A
 * simulated prompt outcome, delivered by idling the main looper, then moves state to 1 on success
 * or to 2 on an error.
 */
package org.ixdalix.posmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    private Activity activity;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        // Seeds values that differ from the reset ones, so the assertions after authenticate prove
        // it clears state and message rather than finding them already at 0 and empty.
        Biometric.state = 2;
        Biometric.message = "earlier";
    }

    @Test public void availableFollowsTheBiometricManager() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBiometricManager manager =
            Shadow.extract(app.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(true);
        assertTrue(Biometric.available(app));
        manager.setCanAuthenticate(false);
        assertFalse(Biometric.available(app));
    }

    @Test public void recognisedFingerGivesStateOne() {
        Biometric.authenticate(activity, "Confirm", "Cancel");
        assertEquals(0, Biometric.state);
        assertEquals("", Biometric.message);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Runs the main looper's pending tasks before reading state, since the prompt result may
        // be delivered through it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Biometric.state);
    }

    /**
     * Starts a fresh prompt, ends it with the given error code and text, and asserts state 2; each
     * caller then checks what message kept.
     */
    private void endWithError(int code, String text) {
        Biometric.authenticate(activity, "Confirm", "Cancel");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, text);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Biometric.state);
    }

    @Test public void cancelsAndErrorsGiveStateTwo() {
        // A user cancel leaves message empty while a lockout copies the error text, so message
        // tells a deliberate cancel apart from a real failure.
        endWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        assertEquals("", Biometric.message);
        endWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("Too many attempts", Biometric.message);

        // A null title fails with no simulated outcome and no looper idle: state is already 2 and
        // message is non-empty straight after the call.
        Biometric.authenticate(activity, null, "Cancel");
        assertEquals(2, Biometric.state);
        assertNotEquals("", Biometric.message);
    }
}
