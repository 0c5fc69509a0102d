/*
 * Stand-in for the device's key store: a JCA provider registered as "AndroidKeyStore" that holds
 * AES keys by alias in memory, as KeystoreKey asks for them (KeyGenerator "AES" initialised with a
 * KeyGenParameterSpec, KeyStore entries read back by alias). Register it with
 * Security.addProvider(new KeystoreProvider()) before the app runs.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

public final class KeystoreProvider extends Provider {
    /** The keys by alias; removing one plays a key the system lost. */
    public static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public KeystoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Makes AES keys of the spec's size and keeps them under the spec's alias. */
    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            this.spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec with an alias is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec with an alias is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(spec.getKeySize());
                SecretKey key = aes.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads the generated keys back by alias; nothing is loaded or stored anywhere else. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    /**
     * The key files' directory sync (KeyFiles.fsyncDirectory), which the Robolectric host lacks:
     * its shadow of libcore.io.Linux opens every path through RandomAccessFile, which cannot open
     * a directory. Here Os.open of a directory opens it read-only as a FileChannel, Os.fsync
     * forces that channel to storage and Os.close closes it; every other path is left to the host.
     * Registered through robolectric.properties (shadows=), by way of TunDevice.Poll.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class DirectorySync extends ShadowLinux {
        private static final Map<FileDescriptor, FileChannel> DIRECTORIES = new ConcurrentHashMap<>();

        @Override
        @Implementation
        protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            if (!new File(path).isDirectory()) {
                return super.open(path, flags, mode);
            }
            try {
                FileDescriptor descriptor = new FileDescriptor();
                DIRECTORIES.put(descriptor, FileChannel.open(new File(path).toPath(), StandardOpenOption.READ));
                return descriptor;
            } catch (IOException e) {
                throw new ErrnoException("open", OsConstants.EIO);
            }
        }

        @Implementation
        protected void fsync(FileDescriptor descriptor) throws ErrnoException {
            FileChannel directory = DIRECTORIES.get(descriptor);
            if (directory != null) {
                try {
                    directory.force(true);
                } catch (IOException e) {
                    throw new ErrnoException("fsync", OsConstants.EIO);
                }
            }
        }

        @Implementation
        protected void close(FileDescriptor descriptor) throws ErrnoException {
            FileChannel directory = DIRECTORIES.remove(descriptor);
            if (directory != null) {
                try {
                    directory.close();
                } catch (IOException e) {
                    throw new ErrnoException("close", OsConstants.EIO);
                }
            }
        }
    }
}
