package keys;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;

import crypto.KeyParseException;

/** A 32-byte WireGuard (X25519) key, kept as its raw bytes. */
public final class PrivateKeyHandle {
    public final byte[] bytes;

    public PrivateKeyHandle(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Reads the Base64 form WireGuard and the server use. */
    public static PrivateKeyHandle parse(String text) throws KeyParseException {
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new KeyParseException();
        }
        if (decoded.length != 32) {
            throw new KeyParseException();
        }
        return new PrivateKeyHandle(decoded);
    }

    /** A new private key: 32 random bytes, clamped as X25519 asks. */
    public static PrivateKeyHandle generate() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        key[0] &= (byte) 248;
        key[31] = (byte) ((key[31] & 127) | 64);
        return new PrivateKeyHandle(key);
    }

    /** The Base64 public key of this private key: X25519 of the key and the base point 9. */
    public String publicKeyString() {
        try {
            KeyFactory factory = KeyFactory.getInstance("X25519");
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, bytes)));
            agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            return Base64.getEncoder().encodeToString(agreement.generateSecret());
        } catch (Exception e) {
            throw new IllegalStateException("X25519 unavailable");
        }
    }
}
