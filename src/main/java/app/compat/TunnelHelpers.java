/*
 * Stateless static helpers for the tunnel: loading the stored device config and validating it into
 * a wire config, a strict parser for flat JSON objects with a matching string quoter, base32 text
 * for a 16-byte secret, not-exported receiver registration chosen by API level, and the status
 * text and actions for each VPN state. loadTunnelConfig hands the stored DeviceConfig to
 * toWireConfig, so a config that fails validation loads as null. buildStatusState calls
 * retryMessage for its retry case, and registerNotExportedReceiver picks one of the two registrar
 * classes. No method keeps state or depends on call order.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.activation.DeviceConfig;
import app.activation.JsonReader;
import app.activation.KeyFiles;
import app.activation.ListValue;
import app.activation.LongValue;
import app.activation.Outcome;
import app.activation.ParseValue;
import app.activation.ResultFailure;
import app.activation.ServiceContext;
import app.activation.StringValue;
import app.activation.WgDeviceConfig;

import json.ResponseBuilder;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import crypto.KeyParseException;
import keys.PrivateKeyHandle;

import kotlin.NoWhenBranchMatchedException;

import app.vpn.tunnel.ScreenOnReceiver;

import app.shield.ShieldAction;
import app.shield.ShieldView;
import app.shield.VpnState;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;



import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class TunnelHelpers implements LoadResult, ResponseBuilder {
    /**
     * Returns a config only when the tunnel state is a ResultFailure whose stored public key equals
     * the device's current public key. Otherwise it returns null.
     */
    public static WgDeviceConfig loadTunnelConfig(Context context) {
        WgDeviceConfig wgDeviceConfig = null;
        try {
            // Any exception from the registry, the key lookup or the store load is swallowed
            // below, so callers get the same null as for a missing config.
            ServiceContext registry = KeyFiles.INSTANCE.getRegistry(context);
            String publicKey = (String) registry.publicKey.invoke();
            Outcome result = registry.store.load();
            ResultFailure fail = result instanceof ResultFailure ? (ResultFailure) result : null;
            DeviceConfig deviceConfig = null;
            if (fail != null && publicKey != null) {
                // A config stored under a different key, or no current key, gives null.
                if (Intrinsics.areEqual(fail.registration.second, publicKey)) {
                    deviceConfig = (DeviceConfig) fail.registration.first;
                }
            }
            if (deviceConfig != null) {
                // toWireConfig can still return null here when a stored field fails its range
                // checks.
                wgDeviceConfig = toWireConfig(deviceConfig);
            }
        } catch (Exception e) {
        }
        return wgDeviceConfig;
    }

    /**
     * Parses a flat JSON object of strings, non-negative integers and string arrays;
     * returns null for invalid UTF-8, malformed input, duplicate keys or trailing text.
     */
    public static LinkedHashMap<String, ParseValue> parseJsonObject(byte[] bytes) {
        LinkedHashMap<String, ParseValue> parsed = null;
        String json;
        try {
            // REPORT makes malformed or unmappable bytes throw instead of being replaced, so
            // invalid UTF-8 yields null rather than altered text.
            CharsetDecoder decoder = Charsets.UTF_8.newDecoder();
            CodingErrorAction action = CodingErrorAction.REPORT;
            json = decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return parsed;
        }
        JsonReader jsonReader = new JsonReader(json);
        LinkedHashMap<String, ParseValue> map;
        // The labelled blocks act as early exits: break objectParsed leaves with the finished map,
        // while falling out of the loop sets map to null.
        objectParsed: {
            if (jsonReader.consume('{')) {
                map = new LinkedHashMap<>();
                if (!jsonReader.consume('}')) {
                    // Each pass reads one key, a colon and one value; the loop goes on only while
                    // a comma follows, so a missing comma or closing brace drops the whole result.
                    do {
                        jsonReader.skipWhitespace();
                        String key = jsonReader.readString();
                        if (key == null || !jsonReader.consume(':')) {
                            break;
                        }
                        jsonReader.skipWhitespace();
                        ParseValue value;
                        if (jsonReader.position < json.length()) {
                            if (json.charAt(jsonReader.position) == '"') {
                                String text = jsonReader.readString();
                                if (text != null) {
                                    value = new StringValue(text);
                                } else {
                                    value = null;
                                }
                            } else {
                                char first = json.charAt(jsonReader.position);
                                // The ':' bound works because ':' directly follows '9', so only
                                // '0' through '9' pass; a leading '-' reaches the final else and
                                // fails.
                                if ('0' <= first && first < ':') {
                                    int start = jsonReader.position;
                                    while (jsonReader.position < json.length()) {
                                        char digit = json.charAt(jsonReader.position);
                                        if ('0' > digit || digit >= ':') {
                                            break;
                                        }
                                        jsonReader.position++;
                                    }
                                    String digits = json.substring(start, jsonReader.position);
                                    Long number;
                                    // At most 18 digits always fit in a long, so parseLong cannot
                                    // overflow. A leading zero as in "007" is refused while "0"
                                    // alone passes, and a following '.', 'e' or 'E' refuses values
                                    // such as "1.5" or "2e3".
                                    if (digits.length() <= 18 && (digits.length() <= 1 || digits.charAt(0) != '0')
                                            && (jsonReader.position >= json.length() || !StringsKt.contains(".eE", json.charAt(jsonReader.position), false))) {
                                        number = Long.parseLong(digits);
                                    } else {
                                        number = null;
                                    }
                                    if (number != null) {
                                        value = new LongValue(number.longValue());
                                    } else {
                                        value = null;
                                    }
                                } else if (json.charAt(jsonReader.position) == '[') {
                                    // Arrays may hold only strings: "[]" gives an empty list,
                                    // while a number, a nested array or a missing comma makes the
                                    // list null.
                                    ArrayList<String> list;
                                    listParsed: {
                                        if (jsonReader.consume('[')) {
                                            list = new ArrayList<>();
                                            if (!jsonReader.consume(']')) {
                                                do {
                                                    jsonReader.skipWhitespace();
                                                    String item = jsonReader.readString();
                                                    if (item == null) {
                                                        break;
                                                    }
                                                    list.add(item);
                                                    if (jsonReader.consume(']')) {
                                                        // Leaving the labelled block keeps the list; falling
                                                        // out of the do-while reaches the null assignment
                                                        // instead.
                                                        break listParsed;
                                                    }
                                                } while (jsonReader.consume(','));
                                                list = null;
                                            }
                                        } else {
                                            list = null;
                                        }
                                    }
                                    if (list != null) {
                                        value = new ListValue(list);
                                    } else {
                                        value = null;
                                    }
                                } else {
                                    // Nested objects, true, false and null are not accepted as
                                    // values, and neither is a value missing at the end of the
                                    // input.
                                    value = null;
                                }
                            }
                        } else {
                            value = null;
                        }
                        // put returns the earlier value for a key already seen, so a duplicate key
                        // as in {"a":"x","a":"y"} rejects the whole object.
                        if (value == null || map.put(key, value) != null) {
                            break;
                        }
                        if (jsonReader.consume('}')) {
                            break objectParsed;
                        }
                    } while (jsonReader.consume(','));
                    map = null;
                }
            } else {
                map = null;
            }
        }
        if (map != null) {
            // Only whitespace may follow the closing brace; {"a":"x"} x gives null.
            jsonReader.skipWhitespace();
            if (jsonReader.position == json.length()) {
                parsed = map;
            }
        }
        return parsed;
    }

    /**
     * Wraps text in double quotes, escaping '"' and '\', control characters below space, and the
     * line and paragraph separators U+2028 and U+2029. All other characters are copied as they
     * are.
     */
    public static String quoteJson(String text) {
        // Each char is handled on its own, so a surrogate pair is copied unchanged as its two
        // halves.
        StringBuilder sb = new StringBuilder("\"");
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == '\"') {
                sb.append("\\\"");
            } else if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch < ' ' || ch == (char) 8232 || ch == (char) 8233) {
                String format = String.format("\\u%04x", Arrays.copyOf(new Object[]{Integer.valueOf(ch)}, 1));
                sb.append(format);
            } else {
                sb.append(ch);
            }
        }
        sb.append('\"');
        return sb.toString();
    }

    /**
     * Registers a receiver that is not exported: on API 33 and above directly, on
     * earlier versions through the permission-guarded [ReceiverRegistrar].
     */
    public static Intent registerNotExportedReceiver(Context context, ScreenOnReceiver receiver, IntentFilter filter) {
        // Both paths pass a null broadcast permission and a null handler, so on older releases the
        // own-permission branch of ReceiverRegistrar applies and a denied permission throws there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ReceiverRegistrarApi33.registerReceiver(context, receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return ReceiverRegistrar.registerReceiver(context, receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Encodes the secret as base32 with the A–Z, 2–7 alphabet and no '=' padding, then splits it
     * into dash-separated groups of four. The 128 bits give 25 full characters plus 3 leftover
     * bits, which are shifted left by two to form a 26th character, so the result is six groups of
     * four followed by one group of two.
     */
    public static String encodeBase32Grouped(byte[] secret) {
        // Any other length throws IllegalArgumentException, so the layout below is fixed.
        if (!(secret.length == 16)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        StringBuilder encoded = new StringBuilder((secret.length * 8 + 4) / 5);
        int buffer = 0;
        int bitsLeft = 0;
        for (int byteVal : secret) {
            // byteVal is sign-extended when it is widened, so the & 0xFF mask is needed to keep
            // only its eight bits.
            buffer = (buffer << 8) | (byteVal & 0xFF);
            bitsLeft += 8;
            while (bitsLeft >= 5) {
                bitsLeft -= 5;
                encoded.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt((buffer >> bitsLeft) & 31));
            }
            // The mask keeps at most four leftover bits, so buffer never holds more than twelve
            // bits and cannot overflow.
            buffer = buffer & ((1 << bitsLeft) - 1);
        }
        if (bitsLeft > 0) {
            encoded.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt((buffer << (5 - bitsLeft)) & 31));
        }
        int length = encoded.length();
        // 26 characters give 6 full groups plus one partial group, which is the list's capacity.
        int groups = length / 4;
        int extra = length % 4 == 0 ? 0 : 1;
        List<String> result = new ArrayList<>(groups + extra);
        int groupStart = 0;
        while (true) {
            if (groupStart < 0 || groupStart >= length) {
                break;
            }
            int start = groupStart;
            groupStart += 4;
            // The end index is clamped to length, so the last group takes only the two remaining
            // characters.
            CharSequence substring = encoded.subSequence(start, groupStart >= 0 && groupStart <= length ? groupStart : length);
            result.add(substring.toString());
        }
        // A limit of -1 means no truncation, so all groups are joined with '-' and get no prefix
        // or suffix.
        return CollectionsKt.joinToString(result, "-", "", "", -1, "...", null);
    }

    /**
     * Validates a [DeviceConfig] and converts it to a [WgDeviceConfig]; returns null when
     * the dotted-quad address, the prefix, the node key, the port, the MTU or the
     * keepalive is invalid.
     */
    public static WgDeviceConfig toWireConfig(DeviceConfig deviceConfig) {
        int port = deviceConfig.port;
        int mtu = deviceConfig.mtu;
        int keepalive = deviceConfig.keepalive;
        List<String> parts = StringsKt.split(deviceConfig.address, new char[]{'.'}, false, 0);
        byte[] address = null;
        if (parts.size() == 4) {
            byte[] bytes = new byte[4];
            int i = 0;
            boolean valid = true;
            Iterator<String> iterator = parts.iterator();
            while (iterator.hasNext()) {
                String part = iterator.next();
                int next = i + 1;
                if (part.length() == 0 || part.length() > 3) {
                    valid = false;
                    break;
                }
                for (int k = 0; k < part.length(); k++) {
                    char ch = part.charAt(k);
                    if (!('0' <= ch && ch < ':')) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) {
                    break;
                }
                if (part.length() > 1 && part.charAt(0) == '0') {
                    valid = false;
                    break;
                }
                int value = Integer.parseInt(part);
                boolean okValue = value <= 255;
                if (okValue) {
                    bytes[i] = (byte) value;
                }
                if (!okValue) {
                    valid = false;
                    break;
                }
                i = next;
            }
            if (valid) {
                address = bytes;
            }
        }
        if (address != null) {
            int prefix = deviceConfig.prefix;
            // The prefix must be 16 through 30, which always leaves at least two host bits.
            boolean validPrefix = 16 <= prefix && prefix < 31;
            if (validPrefix) {
                PrivateKeyHandle publicKey;
                try {
                    // A key that fails to parse gives null, and so does a value outside these
                    // ranges: port 1 to 65535, MTU 576 to 1500, keepalive 0 to 3600.
                    publicKey = PrivateKeyHandle.parse(deviceConfig.nodePublicKey);
                    boolean portOk = 1 <= port && port < 65536;
                    boolean mtuOk = 576 <= mtu && mtu < 1501;
                    if (!(portOk && mtuOk && keepalive >= 0 && keepalive < 3601)) {
                        return null;
                    }
                } catch (KeyParseException e) {
                    return null;
                }
                // First host of the network: (address & netmask) + 1.
                int value = 0;
                for (byte b : address) {
                    value = (value << 8) | (b & 0xFF);
                }
                int firstHost = ((-1 << (32 - prefix)) & value) + 1;
                byte[] firstHostBytes = new byte[4];
                for (int octet = 0; octet < 4; octet = octet + 1) {
                    // Unsigned shifts by 24, 16, 8 and 0 pick out the octets from most to least
                    // significant, and the byte cast keeps the low eight bits.
                    firstHostBytes[octet] = (byte) (firstHost >>> (24 - (octet * 8)));
                }
                return new WgDeviceConfig(address, publicKey, port, firstHostBytes, mtu, keepalive);
            }
        }
        return null;
    }

    /**
     * The text and actions are chosen by ordinal, so the mapping follows the declaration order of
     * VpnState, and reordering its constants changes which message each state gets. Only ordinal 0
     * offers START; ordinals 5 and 6 offer SWITCH_TO_LOCAL, and ordinal 7 offers RETRY and
     * SWITCH_TO_LOCAL with the retry text that has no delay.
     */
    public static ShieldView buildStatusState(VpnState vpnState) {
        ShieldView shieldView;
        switch (vpnState.ordinal()) {
            case 0:
                shieldView = new ShieldView(vpnState, "VPN neběží.", CollectionsKt.listOf(ShieldAction.START));
                break;
            case 1:
                shieldView = new ShieldView(vpnState, "Provoz nejde přes server, vaše adresa je vidět.", CollectionsKt.emptyList());
                break;
            case 2:
                shieldView = new ShieldView(vpnState, "Bez připojení k internetu. Připojím se, až bude síť.", CollectionsKt.emptyList());
                break;
            case 3:
                shieldView = new ShieldView(vpnState, "Připojuji k serveru…", CollectionsKt.emptyList());
                break;
            case 4:
                shieldView = new ShieldView(vpnState, "Připojeno přes server ✓", CollectionsKt.emptyList());
                break;
            case 5:
                shieldView = new ShieldView(vpnState, "Server neodpovídá. Dokud se nepřipojíte, provoz vašich aplikací neodchází mimo VPN.", CollectionsKt.listOf(ShieldAction.SWITCH_TO_LOCAL));
                break;
            case 6:
                shieldView = new ShieldView(vpnState, "Spojení se nepodařilo, provoz je zablokovaný.", CollectionsKt.listOf(ShieldAction.SWITCH_TO_LOCAL));
                break;
            case 7:
                shieldView = new ShieldView(vpnState, retryMessage(null), CollectionsKt.listOf(new ShieldAction[]{ShieldAction.RETRY, ShieldAction.SWITCH_TO_LOCAL}));
                break;
            default:
                // Any ordinal above 7 throws NoWhenBranchMatchedException.
                throw new NoWhenBranchMatchedException();
        }
        return shieldView;
    }

    /**
     * Converts a delay in seconds to whole minutes, rounded up: 61 gives "za 2 min", while both 60
     * and 1 give "za 1 min". A null, zero or negative delay uses the "za chvíli" wording instead.
     */
    public static String retryMessage(Long delaySec) {
        String delayText;
        if (delaySec != null && delaySec.longValue() > 0) {
            delayText = "za " + ((delaySec.longValue() + 59) / 60) + " min";
        } else {
            delayText = "za chvíli";
        }
        return "Server nedostupný – zkusím znovu " + delayText + ". Dokud se nepřipojíte, provoz vašich aplikací neodchází mimo VPN.";
    }
}
