/*
 * Seals and opens byte arrays with an AES-GCM key kept in the Android Keystore under alias. seal
 * creates the key on first use and returns the IV with the ciphertext; open needs both and never
 * creates a key. Every failure becomes a CryptoException with a CryptoError, hiding the underlying
 * cause.
 */
package app.activation;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeystoreKey implements SealingKey {
    public final String alias;

    public KeystoreKey(String alias) {
        Intrinsics.checkNotNullParameter(alias, "alias");
        this.alias = alias;
    }

    public final SealedPair seal(byte[] data) throws CryptoException {
        try {
            SecretKey key = loadKey();
            if (key == null) {
                key = generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given, so the provider picks a fresh random one, which is read back next.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
            byte[] ciphertext = cipher.doFinal(data);
            Intrinsics.checkNotNullExpressionValue(ciphertext, "doFinal(...)");
            return new SealedPair(iv, ciphertext);
        } catch (Exception e) {
            throw new CryptoException(CryptoError.SEAL_FAILED);
        }
    }

    public final byte[] open(SealedPair sealed) throws CryptoException {
        Intrinsics.checkNotNullParameter(sealed, "sealed");
        SecretKey key = null;
        // A keystore that fails to load counts the same as an absent key.
        try {
            key = loadKey();
        } catch (Exception e) {
        }
        // No key is generated here, since a new key could not open data sealed under the old one.
        if (key == null) {
            throw new CryptoException(CryptoError.KEY_MISSING);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag makes a wrong key, wrong IV or altered ciphertext fail in doFinal,
            // reported as OPEN_FAILED.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed.iv));
            byte[] plaintext = cipher.doFinal(sealed.ciphertext);
            Intrinsics.checkNotNullExpressionValue(plaintext, "doFinal(...)");
            return plaintext;
        } catch (Exception e) {
            throw new CryptoException(CryptoError.OPEN_FAILED);
        }
    }

    public final SecretKey generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Randomized encryption forbids caller-chosen IVs, which is why seal leaves the IV to the
        // cipher.
        generator.init(new KeyGenParameterSpec.Builder(this.alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).setUserAuthenticationRequired(false).setRandomizedEncryptionRequired(true).build());
        SecretKey key = generator.generateKey();
        Intrinsics.checkNotNullExpressionValue(key, "generateKey(...)");
        return key;
    }

    public final SecretKey loadKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(this.alias, null);
        // An entry of any other type, or none, yields null, which seal answers by generating a key
        // and open by KEY_MISSING.
        KeyStore.SecretKeyEntry secretKeyEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) entry : null;
        if (secretKeyEntry != null) {
            return secretKeyEntry.getSecretKey();
        }
        return null;
    }
}
