/*
 * Checks SecretStore against the in-memory keystore provider. Values sit Base64-encoded in the
 * posmobile.cloud preferences and never as the plaintext. Each write gives a different stored
 * string for the same value. read returns an empty string for a missing key and for a stored blob
 * whose bytes were altered.
 */
package org.ixdalix.posmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecretStoreTest {
    private Context context;
    private SharedPreferences prefs;

    @Before public void setUp() {
        // Registers the keystore provider before each test, as Android does at process start;
        // Security.addProvider does nothing if a provider with that name is already installed.
        Security.addProvider(new AndroidKeyStoreProvider());
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("posmobile.cloud", Context.MODE_PRIVATE);
    }

    @Test public void writesReadsAndRemovesASecret() {
        assertEquals("org.ixdalix.posmobile", context.getPackageName());
        assertTrue(SecretStore.write(context, "token", "abc"));
        assertNotEquals("abc", prefs.getString("token", null));
        assertEquals("abc", SecretStore.read(context, "token"));
        SecretStore.remove(context, "token");
        assertEquals("", SecretStore.read(context, "token"));
    }

    @Test public void eachWriteHasAFreshIv() {
        SecretStore.write(context, "a", "abc");
        SecretStore.write(context, "b", "abc");
        byte[] blob = Base64.decode(prefs.getString("a", null), Base64.NO_WRAP);
        // Pins the stored blob at 32 bytes for the three-character value, so any change to the
        // stored layout fails here.
        assertEquals(32, blob.length);
        // The same plaintext under two names must store different strings, which a fresh IV on
        // each write provides.
        assertNotEquals(prefs.getString("a", null), prefs.getString("b", null));
        assertEquals("abc", SecretStore.read(context, "a"));
        assertEquals("abc", SecretStore.read(context, "b"));
    }

    @Test public void unknownOrTamperedValuesReadEmpty() {
        assertEquals("", SecretStore.read(context, "never"));
        SecretStore.write(context, "token", "abc");
        byte[] blob = Base64.decode(prefs.getString("token", null), Base64.NO_WRAP);
        // Flips the lowest bit of the last byte, so the blob is still valid Base64 but no longer
        // decrypts; read must turn that failure into an empty string instead of throwing.
        blob[blob.length - 1] ^= 1;
        prefs.edit().putString("token", Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
        assertEquals("", SecretStore.read(context, "token"));
    }
}
