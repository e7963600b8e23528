/*
 * Runs fingerprint authentication bound to a keystore-held AES key: authenticate generates the
 * key, builds an encrypting Cipher from it, wraps that in a CryptoObject and starts sensor
 * listening through the inner callback class. The inner callback forwards each error, failure,
 * help and success event to the FingerprintListener given to the constructor. The keyStore and
 * cipher fields are filled by createKey and initCipher in that order, so initCipher depends on
 * createKey having run first. authCallback is kept so cancel can stop the listening session.
 */
package com.melromex.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;

import com.melromex.dialog.FingerprintDialog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerPrintHelper {

    private Context context;
    /**
     * Set by initCipher and wrapped into the CryptoObject by authenticate.
     */
    private Cipher cipher;
    /**
     * Assigned only in createKey; initCipher calls load on it, so createKey must run first.
     */
    private KeyStore keyStore;
    private FingerprintManager fingerprintManager;
    private FingerprintDialog.FingerprintListener callback;
    /**
     * Null until authenticate starts a session; replaced by each later authenticate call.
     */
    private FingerprintAuthCallback authCallback;

    public FingerPrintHelper(final Context context, FingerprintDialog.FingerprintListener callback) {
        this.context = context;
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        this.callback = callback;
    }


    // creating a key
    private void createKey() throws FingerprintException {
        try {
            // Key material lives in the platform keystore and is found again by the alias used
            // below.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            // A keystore must be loaded before use; null means no load parameters.
            keyStore.load(null);
            // AES key limited to CBC with PKCS7 padding and usable only after user authentication,
            // which is why it is used through an authenticated CryptoObject; initCipher must ask
            // for the same mode and padding.
            keyGenerator.init(new KeyGenParameterSpec.Builder("yourKey",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            // authenticate calls this on every attempt, so a key is generated under the same alias
            // each time.
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            // Wrapped in a checked exception; authenticate logs it and does not try initCipher.
            throw new FingerprintException(exc);
        }
    }

    // create cipher instance and initialize it
    public boolean initCipher() {
        try {
            // The transformation must match the block mode and padding the key was created with,
            // or init rejects the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // A missing algorithm or padding is thrown unchecked, so authenticate does not catch
            // it.
            throw new RuntimeException("Failed to get Cipher", e);
        }
        // A key invalidated after fingerprint enrollment changes surfaces as
        // KeyPermanentlyInvalidatedException and yields false, after which authenticate starts
        // nothing.
        try {
            keyStore.load(null);
            // Looked up by the same alias createKey used; no password is passed.
            SecretKey key = (SecretKey) keyStore.getKey("yourKey", null);
            // In encrypt mode without an IV argument the cipher creates its own IV.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            //Return true if the cipher has been initialized successfully
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            //Return false if cipher initialization failed
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Key creation failure is only logged, and authentication does not start.
     */
    public void authenticate() {

        try {
            createKey();
        } catch (FingerprintException e) {
            e.printStackTrace();
            return;
        }

        // When initCipher returns false nothing starts and the listener receives no event.
        if (initCipher()) {
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
            // A fresh callback replaces any earlier one, so cancel reaches only the most recent
            // session.
            authCallback = new FingerprintAuthCallback(context);
            authCallback.startListening(fingerprintManager, cryptoObject);

        }

    }

    /**
     * Stops the sensor listening that authenticate started, if any.
     */
    public void cancel() {
        if (authCallback != null) {
            authCallback.cancellationSignal.cancel();
        }
    }

    /**
     * Non-static so each event can reach the outer helper's callback field.
     */
    public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
        private CancellationSignal cancellationSignal;
        private Context context;

        FingerprintAuthCallback(Context context) {
            this.context = context;
        }

        void startListening(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
            // A new signal is created each time; cancel() on the helper cancels it.
            cancellationSignal = new CancellationSignal();
            // Without USE_FINGERPRINT granted, listening does not start and no event reaches the
            // listener.
            if (ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Flags are 0 and no Handler is passed; this callback object receives all events.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Cancelling through the CancellationSignal also arrives here, as an error code.
            callback.onError(errorCode, errString);
        }

        @Override
        public void onAuthenticationFailed() {
            // Reported for a finger that was read but not recognized.
            callback.onFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            callback.onHelp(helpCode, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // The result carries the CryptoObject holding the Cipher that authenticate supplied.
            callback.onSucceeded(result);
        }
    }

    /**
     * Checked wrapper so createKey reports any of its six keystore failures as one type.
     */
    private class FingerprintException extends Exception {
        FingerprintException(Exception e) {
            super(e);
        }
    }
}
