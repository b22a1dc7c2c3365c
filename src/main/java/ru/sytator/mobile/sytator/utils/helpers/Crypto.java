/*
 * Turns text and a key into one Base64 string and back. encrypt draws a fresh salt and IV, gets
 * the AES key from deriveKey and packs salt, IV and the GCM output in that order. decrypt splits
 * the decoded bytes at the same fixed offsets and derives the key again from the stored salt.
 * Because salt and IV are random, encrypting the same text twice gives different strings, so two
 * results can only be compared by decrypting them.
 */
package ru.sytator.mobile.sytator.utils.helpers;

import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved sign-in data with a key given by the user (the PIN) or kept by the
 * fingerprint prompt (a random key). AES-GCM under a key derived from the given key with PBKDF2
 * and a random salt; the result is Base64 of salt, IV and cipher text. Both methods return ""
 * on any failure, which callers read as a wrong key.
 */
public class Crypto {

    private static final String TAG = "Crypto";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Changing ITERATIONS, KEY_LENGTH_BITS, SALT_LENGTH or IV_LENGTH makes strings saved earlier
     * unreadable, since decrypt derives the key and splits the bytes with the current values.
     */
    private static final int ITERATIONS = 10000;
    private static final int KEY_LENGTH_BITS = 256;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * @param plainText text to hide, e.g. the Gson form of LoginResponse
     * @param key       the PIN or the random key
     * @return Base64 text, or "" when it can't be encrypted
     */
    public static String encrypt(String plainText, String key) {
        // An empty plainText is still encrypted; only null text or a missing key give "".
        if (plainText == null || key == null || key.isEmpty()) return "";
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // Example: 100 bytes of UTF-8 become 116 bytes of cipher text because GCM appends its
            // 16-byte tag, so the buffer holds 16 + 12 + 116 = 144 bytes and the Base64 string has
            // 192 characters.
            ByteBuffer buffer = ByteBuffer.allocate(salt.length + iv.length + cipherText.length);
            buffer.put(salt).put(iv).put(cipherText);
            return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt() failed", e);
            return "";
        }
    }

    /**
     * @param encryptedText what encrypt returned
     * @param key           the PIN or the random key
     * @return the plain text, or "" for a wrong key or damaged data
     */
    public static String decrypt(String encryptedText, String key) {
        if (encryptedText == null || encryptedText.isEmpty() || key == null || key.isEmpty()) return "";
        try {
            // Text that is not valid Base64 throws here and ends in the catch as "".
            byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
            // Data of 28 bytes or fewer can't hold salt, IV and any cipher text; a real result is
            // at least 44 bytes, because even empty text carries the 16-byte tag.
            if (data.length <= SALT_LENGTH + IV_LENGTH) return "";

            ByteBuffer buffer = ByteBuffer.wrap(data);
            byte[] salt = new byte[SALT_LENGTH];
            buffer.get(salt);
            byte[] iv = new byte[IV_LENGTH];
            buffer.get(iv);
            byte[] cipherText = new byte[buffer.remaining()];
            buffer.get(cipherText);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // In decrypt mode, doFinal checks the tag over all of the cipher text before it
            // returns anything, so damaged data never gives partial text.
            return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A wrong key fails the GCM tag check and lands here.
            Log.w(TAG, "decrypt() failed: " + e.getClass().getSimpleName());
            return "";
        }
    }

    private static SecretKeySpec deriveKey(String key, byte[] salt) throws Exception {
        // PBEKeySpec keeps its own copy of the key characters, and clearPassword in finally wipes
        // that copy whether derivation succeeds or throws.
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, ITERATIONS, KEY_LENGTH_BITS);
        try {
            byte[] keyBytes = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } finally {
            spec.clearPassword();
        }
    }
}
