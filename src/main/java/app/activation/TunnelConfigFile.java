/*
 * Stores the device's registration record, either pending or registered, as a small key=value text
 * file whose token is sealed by a KeystoreKey before it is written. save builds the whole text,
 * writes it to a temporary file in the same directory, syncs it and renames it over the target.
 * readConfig parses the file strictly. load builds on it to report which state is stored, and
 * readToken builds on it to return the opened token. save, load, readToken and reset all take the
 * static lock, which every instance shares, so these operations never interleave within the
 * process.
 */
package app.activation;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import app.timer.KeyPairSource;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import java.nio.file.Files;
import kotlin.text.StringsKt;
import parsing.ConfigParser;

public final class TunnelConfigFile {
    /**
     * pendingKeys is the exact key set of a pending record: the five common keys plus
     * sent_elapsed, six in all. readConfig rejects a pending file with any key missing or extra.
     */
    public static final LinkedHashSet pendingKeys;
    /**
     * registeredKeys is the exact key set of a registered record: the five common keys plus eight
     * device fields, thirteen in all.
     */
    public static final LinkedHashSet registeredKeys;
    /**
     * One lock serves every instance, so two TunnelConfigFile objects for different paths still
     * serialize against each other.
     */
    public static final Object lock;
    public final File file;
    public final TokenCipher crypto;
    public final SyncStrategy syncer;

    /**
     * The syncer is always KeyFiles.INSTANCE; ensureDirectory uses it to create directories.
     */
    public TunnelConfigFile(File file, KeystoreKey crypto) {
        KeyFiles backend = KeyFiles.INSTANCE;
        this.file = file;
        this.crypto = crypto;
        this.syncer = backend;
    }

    static {
        // Both key sets start from the same five common keys. readConfig compares them using Set
        // equality, so the insertion order kept by LinkedHashSet has no effect there.
        Set commonKeys = SetsKt.setOf(new String[]{"v", "state", "device_public_key", "token_iv", "token"});
        LinkedHashSet pending = new LinkedHashSet<>(MapsKt.mapCapacity(commonKeys.size() + 1));
        pending.addAll(commonKeys);
        pending.add("sent_elapsed");
        pendingKeys = pending;
        Collection collection = SetsKt.setOf(new String[]{"device_id", "address", "prefix", "node_public_key", "port", "dns", "mtu", "keepalive"});
        Number number = collection.size();
        int capacity;
        if (number != null) {
            int intValue = number.intValue();
            capacity = commonKeys.size() + intValue;
        } else {
            capacity = commonKeys.size() * 2;
        }
        int initialCapacity = MapsKt.mapCapacity(capacity);
        LinkedHashSet registered = new LinkedHashSet<>(initialCapacity);
        registered.addAll(commonKeys);
        registered.addAll(collection);
        registeredKeys = registered;
        lock = new Object();
    }

    /**
     * Seals text, writes a fresh record and replaces the file. A null config writes a pending
     * record holding sentElapsed; a non-null one writes a registered record holding its device
     * fields and omits sentElapsed. Returns FAILED when the path has no parent, sealing fails, any
     * I/O fails or the rename fails. Otherwise it returns SAVED, or UNCONFIRMED if ensureDirectory
     * fails after the rename.
     */
    public final SaveResult save(DeviceConfig config, String publicKey, String text, long sentElapsed) {
        synchronized (lock) {
            Charset charset = Charsets.UTF_8;
            // This byte copy of the plaintext token is zeroed in the outer finally, whether or not
            // sealing and writing succeed.
            byte[] bytes = text.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            File parentFile = this.file.getAbsoluteFile().getParentFile();
            if (parentFile == null) return SaveResult.FAILED;
            try {
                try {
                    SealedPair sealed = ((KeystoreKey) this.crypto).seal(bytes);
                    Base64.Encoder encoder = Base64.getEncoder();
                    // Each value is written raw on its own line. readConfig splits every line at
                    // its first '=', so a value may itself contain '=', and line order does not
                    // matter to the reader.
                    StringBuilder builder = new StringBuilder("v=1\n");
                    builder.append(config == null ? "state=pending\n" : "state=registered\n");
                    builder.append("device_public_key=" + publicKey + "\n");
                    // The iv and the ciphertext are Base64 encoded; readConfig rejects a file
                    // whose decoded iv or token is empty.
                    builder.append("token_iv=" + encoder.encodeToString(sealed.iv) + "\n");
                    builder.append("token=" + encoder.encodeToString(sealed.ciphertext) + "\n");
                    if (config == null) {
                        builder.append("sent_elapsed=" + sentElapsed + "\n");
                    }
                    if (config != null) {
                        builder.append("device_id=" + config.deviceId + "\n");
                        builder.append("address=" + config.address + "\n");
                        builder.append("prefix=" + config.prefix + "\n");
                        builder.append("node_public_key=" + config.nodePublicKey + "\n");
                        builder.append("port=" + config.port + "\n");
                        // The dns entries are joined with commas and no limit (-1). For example, a
                        // list of a and b is written as dns=a,b, and readConfig splits it back on
                        // ','.
                        builder.append("dns=" + CollectionsKt.joinToString(config.dns, ",", "", "", -1, "...", null) + "\n");
                        builder.append("mtu=" + config.mtu + "\n");
                        builder.append("keepalive=" + config.keepalive + "\n");
                    }
                    String contents = builder.toString();
                    Intrinsics.checkNotNullExpressionValue(contents, "toString(...)");
                    // The temporary file is created in the target's own directory, so the rename
                    // stays within one directory.
                    File tempFile = File.createTempFile(this.file.getName(), ".tmp", parentFile);
                    try {
                        FileOutputStream stream = new FileOutputStream(tempFile);
                        try {
                            byte[] bytes1 = contents.getBytes(charset);
                            Intrinsics.checkNotNullExpressionValue(bytes1, "getBytes(...)");
                            stream.write(bytes1);
                            SyncStrategy syncStrategy = this.syncer;
                            FileDescriptor fd = stream.getFD();
                            Intrinsics.checkNotNullExpressionValue(fd, "getFD(...)");
                            ((KeyFiles) syncStrategy).getClass();
                            // sync pushes the written bytes to storage before the rename, so the
                            // file that takes the target name is fully written rather than still
                            // buffered.
                            fd.sync();
                        } catch (Throwable failure) {
                            CloseableKt.closeFinally(stream, failure);
                            throw failure;
                        }
                        // On success the stream is closed here, before the rename. On failure the
                        // catch above closes it and rethrows the original error.
                        CloseableKt.closeFinally(stream, null);
                        // A false renameTo leaves the previous file in place and returns FAILED.
                        if (!tempFile.renameTo(this.file)) {
                            return SaveResult.FAILED;
                        }
                    } finally {
                        // After a successful rename the temporary path no longer exists, so this
                        // delete only removes a leftover when writing or renaming failed.
                        tempFile.delete();
                    }
                    return ensureDirectory() ? SaveResult.SAVED : SaveResult.UNCONFIRMED;
                } finally {
                    ArraysKt.fill(bytes, (byte) 0, 0, bytes.length);
                }
            } catch (CryptoException ex) {
                return SaveResult.FAILED;
            } catch (IOException ex) {
                return SaveResult.FAILED;
            }
        }
    }

    /**
     * Parses the file without opening the token. Returns the stored Outcome (NamedTimestamp for
     * pending, ResultFailure for registered) paired with the SealedPair, or null when the file is
     * absent, unreadable or malformed. It takes no lock itself; load and readToken call it while
     * holding lock.
     */
    public final Pair readConfig() {
        File file = this.file;
        if (!file.exists()) return null;
        String text;
        try {
            text = Files.readString(file.toPath(), Charsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
        HashMap values = new HashMap<>();
        // Empty lines are dropped, so the trailing newline that save writes, and any blank lines,
        // are tolerated.
        Iterable lines = StringsKt.split(text, new char[]{'\n'}, false, 0);
        ArrayList nonEmpty = new ArrayList<>();
        for (Object line : lines) {
            if (((String) line).length() > 0) {
                nonEmpty.add(line);
            }
        }
        for (String line : (ArrayList<String>)nonEmpty) {
            int separator = StringsKt.indexOf(line, '=', 0, false);
            // A line needs '=' after at least one key character, and a repeated key makes put
            // return the earlier value; either case falls through to return null. For example,
            // prefix=24 gives key prefix and value 24, mtu==1 gives value =1, and =x rejects the
            // whole file.
            if (separator > 0) {
                String key = line.substring(0, separator);
                Intrinsics.checkNotNullExpressionValue(key, "substring(...)");
                separator++;
                String value = line.substring(separator);
                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                if (values.put(key, value) == null) {
                    continue;
                }
            }
            return null;
        }
        // Only version 1 is accepted; a missing or different v rejects the file.
        if (!Intrinsics.areEqual(values.get("v"), "1")) return null;
        String state = (String)values.get("state");
        if (state != null) {
            // The hash test is followed by equals, so only the exact strings pending and
            // registered pass. Any other state, or a missing one, returns null.
            int hashCode = state.hashCode();
            int pendingFlag;
            if (hashCode != -1869930878) {
                if (hashCode != -682587753 || !state.equals("pending")) return null;
                pendingFlag = 1;
            } else {
                if (!state.equals("registered")) return null;
                pendingFlag = 0;
            }
            // The parsed key set must equal the set for its state exactly, which also guarantees
            // that every getValue call below finds its key.
            if (!Intrinsics.areEqual(values.keySet(), pendingFlag != 0 ? pendingKeys : registeredKeys)) return null;
            Object rawKey = MapsKt.getValue(values, "device_public_key");
            // The stored public key must pass CertificatePin.isValidHash, or the file is rejected.
            String publicKey = (String)(!CertificatePin.isValidHash((String)rawKey) ? null : rawKey);
            if (publicKey == null) return null;
            byte[] iv, token;
            SealedPair sealed;
            try {
                // Malformed Base64 throws IllegalArgumentException, which is treated as an
                // unreadable file.
                iv = Base64.getDecoder().decode((String) MapsKt.getValue(values, "token_iv"));
                Intrinsics.checkNotNullExpressionValue(iv, "decode(...)");
                token = Base64.getDecoder().decode((String) MapsKt.getValue(values, "token"));
                Intrinsics.checkNotNullExpressionValue(token, "decode(...)");
                sealed = new SealedPair(iv, token);
            } catch (IllegalArgumentException ex) {
                return null;
            }
            if (iv.length == 0 || token.length == 0) return null;
            if (pendingFlag != 0) {
                // A pending record also needs sent_elapsed to pass parseLong. For example,
                // sent_elapsed=12345 gives 12345, while -5 rejects the file.
                Long sentElapsedValue = parseLong(values, "sent_elapsed");
                if (sentElapsedValue != null) {
                    long sentElapsed = sentElapsedValue.longValue();
                    NamedTimestamp named = new NamedTimestamp(publicKey, sentElapsed);
                    return new Pair(named, sealed);
                }
                return null;
            }
            Set allowedKeys = DeviceConfig.ALLOWED_KEYS;
            // Each numeric device field must pass parseLong in turn, and the first one that fails
            // returns null. The text fields address, node_public_key and dns are taken as stored.
            Long deviceIdValue = parseLong(values, "device_id");
            if (deviceIdValue != null) {
                long deviceId = deviceIdValue.longValue();
                String address = (String) MapsKt.getValue(values, "address");
                Long prefixValue = parseLong(values, "prefix");
                if (prefixValue != null) {
                    long prefix = prefixValue.longValue();
                    String nodePublicKey = (String) MapsKt.getValue(values, "node_public_key");
                    Long portValue = parseLong(values, "port");
                    if (portValue != null) {
                        long port = portValue.longValue();
                        List dns = StringsKt.split((CharSequence) MapsKt.getValue(values, "dns"), new char[]{','}, false, 0);
                        Long mtuValue = parseLong(values, "mtu");
                        if (mtuValue != null) {
                            long mtu = mtuValue.longValue();
                            Long keepaliveValue = parseLong(values, "keepalive");
                            if (keepaliveValue != null) {
                                // Every numeric field has already passed parseLong, but
                                // ConfigParser.create can still reject the combination.
                                DeviceConfig config = ConfigParser.create(deviceId, address, prefix, nodePublicKey, port, dns, mtu, keepaliveValue.longValue());
                                if (config == null) return null;
                                // A valid registered record becomes a ResultFailure that wraps a
                                // KeyPairSource of the config and the stored public key.
                                KeyPairSource source = new KeyPairSource(config, publicKey);
                                ResultFailure registered = new ResultFailure(source);
                                return new Pair(registered, sealed);
                            }
                            return null;
                        }
                        return null;
                    }
                    return null;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Reports the stored state. InstanceHolder.notRegistered means there is no file.
     * PairHolder.storageUnavailable means the directory could not be ensured. PairHolder.unreadable
     * means the file is malformed or its token fails to open.
     */
    public final Outcome load() {
        PairHolder fallback;
        synchronized (lock) {
            if (ensureDirectory()) {
                // The existence check comes before readConfig, so a missing file reports
                // notRegistered rather than unreadable.
                if (!this.file.exists()) return InstanceHolder.notRegistered;
                Pair pair = readConfig();
                if (pair == null) return PairHolder.unreadable;
                Outcome outcome = (Outcome)pair.getFirst();
                SealedPair sealed = (SealedPair)pair.getSecond();
                // The token is opened only to prove that it still decrypts with the current key.
                // Its plaintext is zeroed at once, and only the outcome is returned.
                byte[] token;
                try {
                    token = ((KeystoreKey) this.crypto).open(sealed);
                } catch (CryptoException ex) {
                    return PairHolder.unreadable;
                }
                ArraysKt.fill(token, (byte) 0, 0, token.length);
                return outcome;
            } else {
                fallback = PairHolder.storageUnavailable;
            }
        }
        return fallback;
    }

    /**
     * Returns true unless createDirectories throws IOException; a path without a parent also
     * counts as success. It takes no lock of its own.
     */
    public final boolean ensureDirectory() {
        boolean created = false;
        try {
            File parentFile = this.file.getAbsoluteFile().getParentFile();
            if (parentFile != null) {
                ((KeyFiles)this.syncer).createDirectories(parentFile);
            }
            created = true;
        } catch (IOException ex) {
        }
        return created;
    }

    /**
     * Returns the opened token as a UTF-8 string for either record state. It returns null when the
     * directory cannot be ensured, the file is absent or malformed, or opening fails. The
     * decrypted bytes are zeroed after the string is built.
     */
    public final String readToken() {
        synchronized (lock) {
            if (ensureDirectory()) {
                Pair pair = readConfig();
                if (pair != null) {
                    SealedPair sealed = (SealedPair)pair.getSecond();
                    if (sealed != null) {
                        byte[] token;
                        try {
                            token = ((KeystoreKey) this.crypto).open(sealed);
                        } catch (CryptoException ex) {
                            return null;
                        }
                        try {
                            return new String(token, Charsets.UTF_8);
                        } finally {
                            ArraysKt.fill(token, (byte) 0, 0, token.length);
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Deletes the record, and a file that is already missing counts as success. Returns FAILED
     * only when delete returns false for an existing file; otherwise SAVED, or UNCONFIRMED when
     * ensureDirectory fails.
     */
    public final SaveResult reset() {
        SaveResult result;
        synchronized (lock) {
            if (this.file.exists() && !this.file.delete()) {
                result = SaveResult.FAILED;
            } else {
                result = ensureDirectory() ? SaveResult.SAVED : SaveResult.UNCONFIRMED;
            }
        }
        return result;
    }

    /**
     * Accepts only 1 to 18 ASCII digits, so signs, spaces, empty values and missing keys all give
     * null. Eighteen digits stay below Long.MAX_VALUE, which has nineteen, so Long.parseLong
     * cannot overflow here. For example, 007 gives 7, -1 gives null, and any nineteen-digit value
     * gives null.
     */
    public static final Long parseLong(HashMap map, String key) {
        String value = (String)map.get(key);
        Long result = null;
        if (value != null) {
            check: {
                digits: {
                    if (value.length() > 0 && value.length() <= 18) {
                        for (int i = 0; i < value.length(); i++) {
                            char charAt = value.charAt(i);
                            // ':' is the character right after '9', so this test rejects anything
                            // outside '0' to '9'.
                            if ('0' > charAt || charAt >= ':') break digits;
                        }
                        break check;
                    }
                }
                value = null;
            }
            if (value != null) {
                result = Long.parseLong(value);
            }
        }
        return result;
    }
}
