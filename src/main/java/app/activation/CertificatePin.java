/*
 * Computes and checks public-key pins written as "sha256/" followed by the Base64 SHA-256 digest
 * of a certificate's DER-encoded SubjectPublicKeyInfo. computePin walks the DER bytes with
 * readTlv, which decodes one tag-length header at a time and returns the element's bounds without
 * copying anything. matchesPins encodes each certificate of a chain and looks its pin up in the
 * given list. isValidHash only checks decoded length.
 */
package app.activation;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import kotlin.collections.ArraysKt;
import kotlin.text.Regex;
import java.security.cert.Certificate;
import java.util.List;

public abstract class CertificatePin {
    /**
     * Matches the shape computePin yields: a 32-byte digest encodes to 44 Base64 characters, 43 of
     * data and one '=' pad.
     */
    public static final Regex PIN_PATTERN = new Regex("sha256/[A-Za-z0-9+/]{43}=");

    /**
     * Returns null rather than throwing when the header or value would run past end, so callers
     * chain reads and stop at the first null. Only one tag byte is read. A long-form length may
     * use one to three bytes, which keeps it below 2^24 so the int cannot overflow. For example
     * 0x82 0x01 0x2C gives length 300, with the value starting four bytes after offset. The final
     * check compares with end - cursor so the sum cursor + length is never formed.
     */
    public static Tlv readTlv(byte[] input, int offset, int end) {
        if (offset < 0 || offset + 2 > end) {
            return null;
        }
        int tag = input[offset] & 0xff;
        int lengthByte = input[offset + 1] & 0xff;
        int cursor = offset + 2;
        int length = lengthByte;
        // long form: the low bits give the number of length bytes that follow
        if (lengthByte >= 128) {
            int lengthLen = lengthByte & 127;
            if (lengthLen == 0 || lengthLen > 3) {
                return null;
            }
            if (cursor + lengthLen > end) {
                return null;
            }
            int longLength = 0;
            for (int k = 0; k < lengthLen; k++) {
                longLength = (longLength << 8) | (input[cursor + k] & 0xff);
            }
            cursor += lengthLen;
            length = longLength;
        }
        if (length > end - cursor) {
            return null;
        }
        int valueStart = cursor;
        return new Tlv(tag, offset, valueStart, valueStart + length);
    }

    public static String computePin(byte[] certificateDer) throws NoSuchAlgorithmException {
        byte[] spki = null;
        Tlv certificate = readTlv(certificateDer, 0, certificateDer.length);
        // The outer SEQUENCE must span the whole array exactly; trailing bytes or another tag
        // leave spki null, so the method returns null.
        if (certificate != null && certificate.tag == 48 && certificate.end == certificateDer.length) {
            Tlv tbsCertificate = readTlv(certificateDer, certificate.valueStart, certificate.end);
            if (tbsCertificate != null && tbsCertificate.tag == 48) {
                int tbsEnd = tbsCertificate.end;
                Tlv field = readTlv(certificateDer, tbsCertificate.valueStart, tbsEnd);
                // skip the optional explicit version tag [0]
                if (field != null && field.tag == 160) {
                    field = readTlv(certificateDer, field.end, tbsEnd);
                }
                if (field != null) {
                    // serial number, signature algorithm, issuer, validity, subject
                    int[] expectedTags = {2, 48, 48, 48, 48};
                    int i = 0;
                    // After the five expected fields match, field is the next element of the TBS
                    // sequence, which must be a SEQUENCE to be taken as the SubjectPublicKeyInfo.
                    // Any tag mismatch or unreadable field ends the walk with no pin.
                    while (true) {
                        if (i >= 5) {
                            if (field.tag == 48) {
                                // The copy starts at field.start, so the digest covers the
                                // element's own tag and length bytes as well as its contents.
                                spki = ArraysKt.copyOfRange(certificateDer, field.start, field.end);
                            }
                            break;
                        }
                        if (field.tag != expectedTags[i]) {
                            break;
                        }
                        field = readTlv(certificateDer, field.end, tbsEnd);
                        if (field == null) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        if (spki == null) {
            return null;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(spki);
        return "sha256/" + Base64.getEncoder().encodeToString(digest);
    }

    /** True when the Base64 text decodes to exactly 32 bytes, the size of a SHA-256 hash or a key. */
    public static boolean isValidHash(String text) {
        try {
            return Base64.getDecoder().decode(text).length == 32;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** True when the pin of some certificate in the chain is one of pins; a missing chain matches none. */
    public static boolean matchesPins(Certificate[] chain, List pins) {
        if (chain == null) {
            return false;
        }
        for (Certificate certificate : chain) {
            try {
                if (pins.contains(computePin(certificate.getEncoded()))) {
                    return true;
                }
            } catch (Exception e) {
                // A certificate that cannot be encoded or hashed matches no pin.
            }
        }
        return false;
    }
}
