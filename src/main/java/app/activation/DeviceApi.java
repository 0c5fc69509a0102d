/*
 * Client for the server's device registration and deletion calls. Both public calls refuse to send
 * when no pins are configured, build a small JSON body and go through postRequest. postRequest
 * obtains a client from httpClient on each call, wraps any HTTP reply in ErrorResult and turns
 * each transport exception into a RegisterResult carrying an ErrorType. Replies other than the
 * success status are mapped by toErrorResult from the status and the body's single error code.
 * Registration parses a successful body into a DeviceConfig and may resend once without device
 * information.
 */
package app.activation;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import json.ResponseBuilder;
import kotlin.NoWhenBranchMatchedException;
import parsing.ConfigParser;
import app.compat.TunnelHelpers;
import app.wiring.BoundCallback;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class DeviceApi {
    /**
     * Only checked for emptiness here; an empty list makes both calls return NOT_CONFIGURED
     * without any request.
     */
    public final List pins;
    /**
     * Invoked once per registration; a null result means no device_info is sent.
     */
    public final Function0 deviceInfoSource;
    /**
     * Invoked inside postRequest's try block, so a failure while producing the client is caught
     * and mapped there too.
     */
    public final Function0 httpClient;

    public DeviceApi(List pins, BoundCallback deviceInfoSource, Function0 httpClient) {
        Intrinsics.checkNotNullParameter(pins, "pins");
        this.pins = pins;
        this.deviceInfoSource = deviceInfoSource;
        this.httpClient = httpClient;
    }

    /**
     * Maps a non-success reply to a state. 429 and 503 take priority over the body and carry the
     * parsed Retry-After seconds. Every other mapping needs a JSON object body with exactly one
     * key, error, holding a string; unmatched pairs fall to EmptyError. Example: 403 with
     * {"error":"code_revoked"} gives CODE_REVOKED, while the same code with an extra key, or under
     * 409, gives EmptyError.
     */
    public static BaseState toErrorResult(HttpResponse response) {
        Integer retryAfter = null;
        // Any header that fails the checks below leaves retryAfter null rather than failing the
        // mapping.
        String header = response.retryAfter;
        if (header != null) {
            // Only 1 to 5 ASCII digits are accepted as a retry delay
            boolean digitsOnly = header.length() > 0 && header.length() <= 5;
            for (int index = 0; digitsOnly && index < header.length(); index++) {
                char ch = header.charAt(index);
                if ('0' > ch || ch > '9') {
                    digitsOnly = false;
                }
            }
            if (digitsOnly) {
                retryAfter = Integer.parseInt(header);
                // Delays above one day are dropped: "90000" becomes null, "120" stays 120. The
                // five-digit limit keeps parseInt far from int overflow.
                if (retryAfter.intValue() > 86400) {
                    retryAfter = null;
                }
            }
        }
        int status = response.status;
        if (status == 429) {
            return new CodeError(retryAfter);
        }
        if (status == 503) {
            return new RetryState(retryAfter);
        }
        Map json = TunnelHelpers.parseJsonObject(response.body);
        ParseValue rawValue = json != null ? (ParseValue) json.get("error") : null;
        StringValue stringValue = rawValue instanceof StringValue ? (StringValue) rawValue : null;
        String errorCode = null;
        if (stringValue != null) {
            String code = stringValue.value;
            if (code != null && json.size() == 1) {
                errorCode = code;
            }
        }
        Pair pair = new Pair(Integer.valueOf(status), errorCode);
        // Status and code are compared as a pair by equality; (400, invalid_input) maps to
        // UNSUPPORTED_VERSION, the value registerDevice checks for.
        if (Intrinsics.areEqual(pair, new Pair(400, "invalid_input"))) {
            return ErrorType.UNSUPPORTED_VERSION;
        }
        if (Intrinsics.areEqual(pair, new Pair(403, "code_invalid"))) {
            return ErrorType.CODE_INVALID;
        }
        if (Intrinsics.areEqual(pair, new Pair(403, "code_revoked"))) {
            return ErrorType.CODE_REVOKED;
        }
        if (Intrinsics.areEqual(pair, new Pair(403, "code_expired"))) {
            return ErrorType.CODE_EXPIRED;
        }
        if (Intrinsics.areEqual(pair, new Pair(403, "code_exhausted"))) {
            return ErrorType.CODE_USED;
        }
        // An unknown device token comes back as BAD_STATUS, which deleteDevice turns into DELETED.
        if (Intrinsics.areEqual(pair, new Pair(401, "unknown_token"))) {
            return ErrorType.BAD_STATUS;
        }
        if (Intrinsics.areEqual(pair, new Pair(409, "key_in_use"))) {
            return ErrorType.DEVICE_ALREADY_REGISTERED;
        }
        if (Intrinsics.areEqual(pair, new Pair(409, "token_in_use"))) {
            return ErrorType.RACE;
        }
        return Intrinsics.areEqual(pair, new Pair(409, "key_changed")) ? ErrorType.KEY_CHANGED : new EmptyError();
    }

    /**
     * Posts body as UTF-8 to path and throws no Exception: any HTTP reply, whatever its status,
     * comes back as ErrorResult, and each caught failure becomes a RegisterResult. refusedState
     * lets each caller choose the result for a refused connection.
     */
    public final ResponseBuilder postRequest(String path, String body, BaseState refusedState) {
        ResponseBuilder response;
        try {
            PinnedPostClient client = (PinnedPostClient) this.httpClient.invoke();
            byte[] bytes = body.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            HttpResponse httpResponse = client.post(path, bytes);
            response = new ErrorResult(httpResponse);
        } catch (KeyFileException e) {
            response = new RegisterResult(ErrorType.PIN_MISMATCH);
        } catch (TlsException e2) {
            response = new RegisterResult(ErrorType.TLS13_UNSUPPORTED);
        } catch (NetworkFailure e3) {
            response = new RegisterResult(ErrorType.BAD_RESPONSE);
        } catch (IOException e4) {
            // A refused connection anywhere in the cause chain yields the caller's result
            Sequence causes = SequencesKt.generateSequence(e4, MessageFormatter.CAUSE);
            Iterator it = causes.iterator();
            BaseState result = ErrorType.NETWORK_ERROR;
            while (it.hasNext()) {
                Throwable cause = (Throwable) it.next();
                if (cause instanceof ConnectException) {
                    String message = cause.getMessage();
                    if (message != null && StringsKt.indexOf(message, "Connection refused", 0, false) >= 0) {
                        result = refusedState;
                        break;
                    }
                }
            }
            response = new RegisterResult(result);
        } catch (Exception e5) {
            response = new RegisterResult(ErrorType.NETWORK_ERROR);
        }
        return response;
    }

    /**
     * A 204 reply means DELETED, and so does an unknown-token reply. A refused connection stays
     * NETWORK_ERROR, because that is the refusedState passed here.
     */
    public final BaseState deleteDevice(String deviceToken) {
        BaseState result;
        if (this.pins.isEmpty()) {
            return ErrorType.NOT_CONFIGURED;
        }
        ResponseBuilder response = postRequest("/v1/delete", "{\"device_token\":" + TunnelHelpers.quoteJson(deviceToken) + "}", ErrorType.NETWORK_ERROR);
        if (response instanceof ErrorResult) {
            HttpResponse httpResponse = ((ErrorResult) response).response;
            result = httpResponse.status == 204 ? ErrorType.DELETED : toErrorResult(httpResponse);
            if (Intrinsics.areEqual(result, ErrorType.BAD_STATUS)) {
                result = ErrorType.DELETED;
            }
        } else {
            if (!(response instanceof RegisterResult)) {
                throw new NoWhenBranchMatchedException();
            }
            result = ((RegisterResult) response).result;
        }
        return result;
    }

    /**
     * Builds the optional device_info object from the source's fields, dropping each one that
     * fails its check, then sends the registration. The first reply's result is returned unless
     * the resend below applies.
     */
    public final BaseState registerDevice(String code, String devicePublicKey, String deviceToken) {
        Intrinsics.checkNotNullParameter(code, "code");
        if (this.pins.isEmpty()) {
            return ErrorType.NOT_CONFIGURED;
        }
        DeviceInfo deviceInfo = (DeviceInfo) this.deviceInfoSource.invoke();
        String deviceInfoJson = null;
        if (deviceInfo != null) {
            // Five slots, one per optional field; a null slot is left out of the object.
            String[] fields = new String[5];
            // validateName gets a length limit for each field: 64 for manufacturer and model, 16
            // for the release. A null return drops the field.
            String manufacturer = IdentifierChecker.validateName(deviceInfo.manufacturer, 64);
            fields[0] = manufacturer != null ? "\"manufacturer\":".concat(TunnelHelpers.quoteJson(manufacturer)) : null;
            String model = IdentifierChecker.validateName(deviceInfo.model, 64);
            fields[1] = model != null ? "\"model\":".concat(TunnelHelpers.quoteJson(model)) : null;
            String release = IdentifierChecker.validateName(deviceInfo.androidRelease, 16);
            fields[2] = release != null ? "\"android_release\":".concat(TunnelHelpers.quoteJson(release)) : null;
            // Numbers out of range are left out
            Number sdk = deviceInfo.androidSdk;
            if (sdk != null && (1L > sdk.longValue() || sdk.longValue() > 1000L)) {
                sdk = null;
            }
            // Example: androidSdk 34 gives "android_sdk":34, while 0 or 1001 omit the key.
            fields[3] = sdk != null ? "\"android_sdk\":" + sdk.longValue() : null;
            Number versionCode = deviceInfo.appVersionCode;
            // Version codes are kept only from 1 to 2,100,000,000.
            if (versionCode != null && (1L > versionCode.longValue() || versionCode.longValue() > 2100000000L)) {
                versionCode = null;
            }
            fields[4] = versionCode != null ? "\"app_version_code\":" + versionCode.longValue() : null;
            ArrayList arrayList = new ArrayList();
            for (String field : fields) {
                if (field != null) {
                    arrayList.add(field);
                }
            }
            // Kept fields are joined with commas inside braces, e.g.
            // {"model":"X","android_sdk":34}, and the limit of -1 means nothing is truncated. If
            // every field was dropped, device_info is omitted instead of being sent as {}.
            deviceInfoJson = !arrayList.isEmpty() ? CollectionsKt.joinToString(arrayList, ",", "{", "}", -1, "...", null) : null;
        }
        BaseState result = sendRegistration(code, devicePublicKey, deviceToken, deviceInfoJson);
        // Retry once without device_info when the server rejects the input
        return deviceInfoJson != null && Intrinsics.areEqual(result, ErrorType.UNSUPPORTED_VERSION) ? sendRegistration(code, devicePublicKey, deviceToken, null) : result;
    }

    /**
     * device_info, when given, is inserted as raw JSON, so it must already be a complete object. A
     * refused connection is reported as REGISTRATION_CLOSED.
     */
    public final BaseState sendRegistration(String code, String devicePublicKey, String deviceToken, String deviceInfoJson) {
        BaseState result;
        // The body closes with } in both branches; with device information it ends in
        // ,"device_info":{...}}.
        ResponseBuilder response = postRequest("/v1/register", "{\"code\":" + TunnelHelpers.quoteJson(code) + ",\"device_public_key\":" + TunnelHelpers.quoteJson(devicePublicKey) + ",\"device_token\":" + TunnelHelpers.quoteJson(deviceToken) + (deviceInfoJson != null ? ",\"device_info\":" + deviceInfoJson + "}" : "}"), ErrorType.REGISTRATION_CLOSED);
        if (response instanceof ErrorResult) {
            HttpResponse httpResponse = ((ErrorResult) response).response;
            // Only 200 counts as success; every other status goes to toErrorResult.
            if (httpResponse.status != 200) {
                return toErrorResult(httpResponse);
            }
            byte[] body = httpResponse.body;
            Intrinsics.checkNotNullParameter(body, "body");
            LinkedHashMap json = TunnelHelpers.parseJsonObject(body);
            DeviceConfig config = null;
            // The key set must equal DeviceConfig.ALLOWED_KEYS exactly, so one missing or extra
            // key makes the whole reply BAD_RESPONSE.
            if (json != null && Intrinsics.areEqual(json.keySet(), DeviceConfig.ALLOWED_KEYS)) {
                // Each field must have the expected type: numbers through ConfigParser.getLong,
                // strings as StringValue and dns as ListValue. The first mismatch stops the
                // nesting and leaves config null.
                Long deviceId = ConfigParser.getLong(json, "device_id");
                if (deviceId != null) {
                    Object addressValue = json.get("address");
                    String address = addressValue instanceof StringValue ? ((StringValue) addressValue).value : null;
                    if (address != null) {
                        Long prefix = ConfigParser.getLong(json, "prefix");
                        if (prefix != null) {
                            Object keyValue = json.get("node_public_key");
                            String nodePublicKey = keyValue instanceof StringValue ? ((StringValue) keyValue).value : null;
                            if (nodePublicKey != null) {
                                Long port = ConfigParser.getLong(json, "port");
                                if (port != null) {
                                    Object dnsValue = json.get("dns");
                                    List dns = dnsValue instanceof ListValue ? ((ListValue) dnsValue).values : null;
                                    if (dns != null) {
                                        Long mtu = ConfigParser.getLong(json, "mtu");
                                        if (mtu != null) {
                                            Long keepalive = ConfigParser.getLong(json, "keepalive");
                                            if (keepalive != null) {
                                                config = ConfigParser.create(deviceId.longValue(), address, prefix.longValue(), nodePublicKey, port.longValue(), dns, mtu.longValue(), keepalive);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only a config that is fully parsed and non-null becomes ConfigResult; anything else
            // in a 200 body is BAD_RESPONSE.
            result = config != null ? new ConfigResult(config) : ErrorType.BAD_RESPONSE;
        } else {
            if (!(response instanceof RegisterResult)) {
                throw new NoWhenBranchMatchedException();
            }
            // Transport failures from postRequest pass through unchanged.
            result = ((RegisterResult) response).result;
        }
        return result;
    }
}
