/*
 * Encrypts named string values and keeps them in private shared preferences, one entry per name,
 * all under one Keystore key. key() looks that key up by alias or generates it on first use, so
 * write and read need no setup call and always share the same key. read reverses the byte layout
 * that write builds, and any exception becomes a plain result: false from write, an empty string
 * from read.
 */
package org.ixdalix.posmobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps secrets out of plain text. Each value is encrypted with AES-GCM under a
 * key held in the Android Keystore and stored Base64-encoded in the app's
 * private shared preferences as: IV length (one byte), IV, ciphertext.
 */
public class SecretStore {

    private static final String PREFS = "posmobile.cloud";
    private static final String KEY_ALIAS = "posmobile.cloud";

    private static SecretKey key() throws Exception {
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded, with no stream or password, before any
        // alias can be queried.
        keystore.load(null);
        if (keystore.containsAlias(KEY_ALIAS))
            return ((KeyStore.SecretKeyEntry)keystore.getEntry(KEY_ALIAS, null))
                       .getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Block mode and padding here must match the "AES/GCM/NoPadding" transformation used
        // below, or cipher initialisation fails.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                           KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                       .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                       .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                       .setKeySize(256).build());
        return generator.generateKey();
    }

    public static boolean write(Context context, String name, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks a fresh one for each call and getIV returns it.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] blob = new byte[1 + iv.length + sealed.length];
            // With a 12-byte IV, storing "abc" gives 3 ciphertext bytes plus a 16-byte tag, so the
            // blob is 1 + 12 + 19 = 32 bytes.
            blob[0] = (byte)iv.length;
            System.arraycopy(iv, 0, blob, 1, iv.length);
            System.arraycopy(sealed, 0, blob, 1 + iv.length, sealed.length);
            // commit writes synchronously, so its result tells whether the value was actually
            // stored.
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                       .putString(name, Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public static String read(Context context, String name) {
        try {
            String encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                 .getString(name, null);
            // A missing name and a failed decryption both come back as "", so callers cannot tell
            // them apart.
            if (encoded == null)
                return "";
            byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
            int ivLength = blob[0];
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the cipher's default tag on encryption, and the IV is
            // read in place from offset 1.
            cipher.init(Cipher.DECRYPT_MODE, key(),
                        new GCMParameterSpec(128, blob, 1, ivLength));
            // doFinal checks the tag, so a changed or truncated blob throws and yields "".
            return new String(cipher.doFinal(blob, 1 + ivLength, blob.length - 1 - ivLength),
                              StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only the preferences entry goes; the Keystore key stays for later writes.
     */
    public static void remove(Context context, String name) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(name).commit();
    }
}
