package app.activation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import app.compat.LoadResult;
import keys.PrivateKeyHandle;
import kotlin.collections.ArraysKt;

/**
 * The device's WireGuard private key, sealed under a keystore key in file: one byte giving the IV
 * length, the IV, then the ciphertext. The mark file records that a key was stored once, so a
 * missing key can be told apart from one that never existed.
 */
public final class KeyFileStore {
    /** Held around every read and replacement of a key file, whichever instance makes it. */
    public static final Object LOCK = new Object();
    public final File file;
    public final KeystoreKey keystoreKey;
    public final AtomicFileWriter markWriter;
    public final KeyBackend fileOps;

    public KeyFileStore(File file, KeystoreKey keystoreKey, AtomicFileWriter markWriter) {
        this.file = file;
        this.keystoreKey = keystoreKey;
        this.markWriter = markWriter;
        this.fileOps = KeyFiles.INSTANCE;
    }

    /** Stores a new private key in place of the old one, then writes the mark. Callers hold LOCK. */
    public final DeviceKeyStoreState storeKey() {
        PrivateKeyHandle key = (PrivateKeyHandle) ValueSupplier.NEW_KEY.invoke();
        File parentFile = this.file.getAbsoluteFile().getParentFile();
        try {
            ((KeyFiles) this.fileOps).createDirectories(parentFile);
            SealedPair sealed = this.keystoreKey.seal(key.bytes);
            File tempFile = File.createTempFile(this.file.getName(), ".tmp", parentFile);
            try {
                try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                    stream.write(sealed.iv.length);
                    stream.write(sealed.iv);
                    stream.write(sealed.ciphertext);
                    stream.getFD().sync();
                }
                if (!tempFile.renameTo(this.file)) {
                    return new UnreadableState(KeyFailure.STORE_FAILED);
                }
            } finally {
                tempFile.delete();
            }
            ((KeyFiles) this.fileOps).fsyncDirectory(parentFile);
        } catch (CryptoException | IOException e) {
            return new UnreadableState(KeyFailure.STORE_FAILED);
        }
        return this.markWriter.writeAtomically() ? new ReadyState(key) : new UnreadableState(KeyFailure.STORE_FAILED);
    }

    /** The 32 key bytes, or why they cannot be had. Callers hold LOCK. */
    public final LoadResult loadEncrypted() {
        if (!this.file.exists()) {
            return new ParseFailure(this.markWriter.target.isFile() ? KeyFailure.KEY_LOST : KeyFailure.NO_KEY);
        }
        byte[] contents;
        try {
            contents = Files.readAllBytes(this.file.toPath());
        } catch (IOException e) {
            return new ParseFailure(KeyFailure.BAD_FILE);
        }
        int ivLength = contents.length > 0 ? contents[0] : 0;
        if (ivLength <= 0 || contents.length <= ivLength + 1) {
            return new ParseFailure(KeyFailure.BAD_FILE);
        }
        byte[] key;
        try {
            key = this.keystoreKey.open(new SealedPair(ArraysKt.copyOfRange(contents, 1, ivLength + 1), ArraysKt.copyOfRange(contents, ivLength + 1, contents.length)));
        } catch (CryptoException e) {
            return new ParseFailure(e.error == CryptoError.KEY_MISSING ? KeyFailure.KEY_MISSING : KeyFailure.DECRYPT_FAILED);
        }
        if (key.length != 32) {
            ArraysKt.fill(key, (byte) 0, 0, key.length);
            return new ParseFailure(KeyFailure.BAD_FILE);
        }
        return new RawBytes(key);
    }
}
