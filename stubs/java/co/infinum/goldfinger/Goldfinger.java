// Stand-in for Goldfinger (co.infinum.goldfinger, fingerprint prompt + keystore crypto, not
// served). The fingerprint sensor is a device: this plain stand-in reports the hardware state a
// test sets and answers each prompt as a test sets. Default: no fingerprint hardware.
package co.infinum.goldfinger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Test hooks (static): {@link #hasFingerprintHardware}, {@link #hasEnrolledFingerprint} (both false
 * by default), {@link #promptResult} (what the user does at the next prompts; default a matching
 * finger, AUTHENTICATION_SUCCESS), {@link #promptError} (non-null: prompts fail with it), and
 * {@link #reset()}.
 * <p>
 * encrypt(params, key, value) answers, on success, value encrypted with a secret kept under the
 * name key (a stand-in keystore that lives as long as the JVM); decrypt(params, key, encrypted)
 * gives the value back. Results come on the main thread.
 */
public final class Goldfinger {
    public static volatile boolean hasFingerprintHardware = false;
    public static volatile boolean hasEnrolledFingerprint = false;
    public static volatile Reason promptResult = Reason.AUTHENTICATION_SUCCESS;
    @Nullable
    public static volatile Exception promptError = null;

    /**
     * Keys are plain objects in this map, not entries in the Android keystore that the library
     * uses, so a value encrypted in one process can never be decrypted in the next one.
     */
    private static final Map<String, SecretKey> keystore = new HashMap<>();

    /** Back to a phone without fingerprint hardware; forgets every key. */
    public static void reset() {
        hasFingerprintHardware = false;
        hasEnrolledFingerprint = false;
        promptResult = Reason.AUTHENTICATION_SUCCESS;
        promptError = null;
        synchronized (keystore) {
            keystore.clear();
        }
    }

    private Goldfinger() {
    }

    public boolean canAuthenticate() {
        return hasFingerprintHardware && hasEnrolledFingerprint;
    }

    public void encrypt(@NonNull PromptParams params, @NonNull String key, @NonNull String value,
                        @NonNull Callback callback) {
        // params is never read: no prompt appears and the outcome comes only from the static
        // hooks, whereas the library shows a biometric prompt built from params.
        prompt(callback, true, key, value);
    }

    public void decrypt(@NonNull PromptParams params, @NonNull String key, @NonNull String value,
                        @NonNull Callback callback) {
        prompt(callback, false, key, value);
    }

    private void prompt(Callback callback, boolean encrypt, String key, String value) {
        Exception error = promptError;
        Reason reason = promptResult;
        Handler main = new Handler(Looper.getMainLooper());
        if (!hasFingerprintHardware) {
            main.post(() -> callback.onError(new IllegalStateException("No fingerprint hardware")));
            return;
        }
        if (!hasEnrolledFingerprint) {
            main.post(() -> callback.onError(new IllegalStateException("No fingerprint enrolled")));
            return;
        }
        if (error != null) {
            main.post(() -> callback.onError(error));
            return;
        }
        // Any other reason ends the call with a single Result carrying a null value. Even
        // AUTHENTICATION_FAIL sends nothing more, while the library's prompt stays open after a
        // finger that does not match and can still report a match.
        if (reason != Reason.AUTHENTICATION_SUCCESS) {
            main.post(() -> callback.onResult(new Result(reason, null)));
            return;
        }
        String out;
        try {
            out = encrypt ? seal(key, value) : open(key, value);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            main.post(() -> callback.onError(e));
            return;
        }
        main.post(() -> callback.onResult(new Result(Reason.AUTHENTICATION_SUCCESS, out)));
    }

    private static String seal(String key, String value) throws GeneralSecurityException {
        SecretKey secret;
        synchronized (keystore) {
            secret = keystore.get(key);
            if (secret == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                secret = generator.generateKey();
                keystore.put(key, secret);
            }
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static String open(String key, String value) throws GeneralSecurityException {
        SecretKey secret;
        synchronized (keystore) {
            secret = keystore.get(key);
        }
        if (secret == null) throw new GeneralSecurityException("No key named " + key);
        byte[] in = Base64.getDecoder().decode(value.trim());
        if (in.length <= 16) throw new GeneralSecurityException("Not an encrypted value");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(Arrays.copyOf(in, 16)));
        byte[] plain = cipher.doFinal(in, 16, in.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static class Builder {
        /**
         * The context is ignored, whereas the library's builder uses it to reach the device's
         * biometric services.
         */
        public Builder(@NonNull Context context) {
        }

        public Goldfinger build() {
            return new Goldfinger();
        }
    }

    /** What the system prompt shows (string resources). */
    public static class PromptParams {
        private final int title;
        private final int subtitle;
        private final int description;
        private final int negativeButtonText;

        private PromptParams(Builder builder) {
            this.title = builder.title;
            this.subtitle = builder.subtitle;
            this.description = builder.description;
            this.negativeButtonText = builder.negativeButtonText;
        }

        public static class Builder {
            private int title;
            private int subtitle;
            private int description;
            private int negativeButtonText;

            public Builder(@NonNull FragmentActivity activity) {
            }

            public Builder(@NonNull Fragment fragment) {
            }

            public Builder title(@StringRes int title) {
                this.title = title;
                return this;
            }

            public Builder subtitle(@StringRes int subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder description(@StringRes int description) {
                this.description = description;
                return this;
            }

            public Builder negativeButtonText(@StringRes int negativeButtonText) {
                this.negativeButtonText = negativeButtonText;
                return this;
            }

            public PromptParams build() {
                return new PromptParams(this);
            }
        }
    }

    public interface Callback {
        void onResult(@NonNull Result result);

        void onError(@NonNull Exception e);
    }

    public static class Result {
        private final Reason reason;
        @Nullable
        private final String value;

        Result(Reason reason, @Nullable String value) {
            this.reason = reason;
            this.value = value;
        }

        public Reason reason() {
            return reason;
        }

        /** SUCCESS for a match, INFO while the prompt stays open, ERROR once it has ended. */
        public Type type() {
            if (reason == Reason.AUTHENTICATION_SUCCESS) return Type.SUCCESS;
            return reason == Reason.AUTHENTICATION_FAIL ? Type.INFO : Type.ERROR;
        }

        /** The encrypted or decrypted value on AUTHENTICATION_SUCCESS, else null. */
        @Nullable
        public String value() {
            return value;
        }
    }

    public enum Type {
        SUCCESS,
        INFO,
        ERROR
    }

    public enum Reason {
        /** The finger matched; the crypto step ran. */
        AUTHENTICATION_SUCCESS,
        /** A finger that does not match (the prompt stays open on a phone). */
        AUTHENTICATION_FAIL,
        /** The user pressed the prompt's negative button. */
        NEGATIVE_BUTTON,
        /** The system cancelled the prompt. */
        CANCELED,
        /** The user dismissed the prompt. */
        USER_CANCELED
    }
}
