package app.activation;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import json.ResponseBuilder;
import lambdas.IndexedLambda;
import parsing.ConfigParser;
import app.wiring.BoundCallback;

/**
 * Client for the activation server. It registers and deletes devices and maps each outcome to a
 * BaseState. With an empty pin list no request is made and NOT_CONFIGURED is returned.
 */
public final class DeviceApi {
    public final List pins;
    public final y.a_2 tokenStore;
    public final y.a_2 httpClient;

    public DeviceApi(List pins, BoundCallback tokenStore, y.a_2 httpClient) {
        g0.x_2.l(pins, "pins");
        this.pins = pins;
        this.tokenStore = tokenStore;
        this.httpClient = httpClient;
    }

    /**
     * Maps a non-success response to a state. 429 and 503 depend only on the status and
     * Retry-After, never on the body.
     */
    public static BaseState toErrorResult(HttpResponse response) {
        Integer num = null;
        String str = response.retryAfter;
        if (str != null) {
            // Only 1 to 5 ASCII digits are accepted as a retry delay
            boolean digitsOnly = str.length() > 0 && str.length() <= 5;
            for (int index = 0; digitsOnly && index < str.length(); index++) {
                char ch = str.charAt(index);
                if ('0' > ch || ch > '9') {
                    digitsOnly = false;
                }
            }
            if (digitsOnly) {
                num = Integer.parseInt(str);
                // Delays over one day (86400 s) are dropped. For example, "90000" yields no delay
                // rather than an error.
                if (num.intValue() > 86400) {
                    num = null;
                }
            }
        }
        int i = response.status;
        if (i == 429) {
            return new CodeError(num);
        }
        if (i == 503) {
            return new RetryState(num);
        }
        // The error code is used only when the body is a JSON object whose single key is "error"
        // with a string value. Anything else leaves the code null.
        Map json = ResponseBuilder.parseJsonObject(response.body);
        ParseValue rawValue = json != null ? (ParseValue) json.get("error") : null;
        StringValue stringValue = rawValue instanceof StringValue ? (StringValue) rawValue : null;
        String errorCode = null;
        if (stringValue != null) {
            String str3 = stringValue.value;
            if (str3 != null && json.size() == 1) {
                errorCode = str3;
            }
        }
        n.c_2 pair = new n.c_2(Integer.valueOf(i), errorCode);
        if (g0.x_2.d(pair, new n.c_2(400, "invalid_input"))) {
            return ErrorType.INVALID_INPUT;
        }
        if (g0.x_2.d(pair, new n.c_2(403, "code_invalid"))) {
            return ErrorType.CODE_INVALID;
        }
        if (g0.x_2.d(pair, new n.c_2(403, "code_revoked"))) {
            return ErrorType.CODE_REVOKED;
        }
        if (g0.x_2.d(pair, new n.c_2(403, "code_expired"))) {
            return ErrorType.CODE_EXPIRED;
        }
        if (g0.x_2.d(pair, new n.c_2(403, "code_exhausted"))) {
            return ErrorType.CODE_EXHAUSTED;
        }
        if (g0.x_2.d(pair, new n.c_2(401, "unknown_token"))) {
            return ErrorType.UNKNOWN_TOKEN;
        }
        if (g0.x_2.d(pair, new n.c_2(409, "key_in_use"))) {
            return ErrorType.KEY_IN_USE;
        }
        if (g0.x_2.d(pair, new n.c_2(409, "token_in_use"))) {
            return ErrorType.TOKEN_IN_USE;
        }
        // Any status and code pair not listed above, including every 5xx except 503, gives
        // EmptyError.
        return g0.x_2.d(pair, new n.c_2(409, "key_changed")) ? ErrorType.KEY_CHANGED : new EmptyError();
    }

    /**
     * An ErrorResult holds any HTTP response, whatever its status. A RegisterResult holds the
     * state for a failure before a response. baseState is the state reported for a refused
     * connection.
     */
    public final ResponseBuilder postRequest(String str, String str2, BaseState baseState) {
        ResponseBuilder registerResult;
        try {
            PinnedPostClient pinnedPostClient = (PinnedPostClient) this.httpClient.e();
            byte[] bytes = str2.getBytes(f0.a_2.a);
            g0.x_2.k(bytes, "getBytes(...)");
            HttpResponse execute = pinnedPostClient.post(str, bytes);
            registerResult = new ErrorResult(execute);
        } catch (KeyFileException e) {
            registerResult = new RegisterResult(ErrorType.KEY_FILE_ERROR);
        } catch (TlsException e2) {
            registerResult = new RegisterResult(ErrorType.TLS_ERROR);
        } catch (NetworkFailure e3) {
            registerResult = new RegisterResult(ErrorType.BAD_RESPONSE);
        } catch (IOException e4) {
            // A refused connection anywhere in the cause chain yields the caller's result
            IndexedLambda seed = new IndexedLambda(5, e4);
            e0.d_2 causes = new e0.d_2(seed);
            Iterator it = ((Object) causes instanceof e0.b_2 ? ((e0.b_2) (Object) causes).a() : new e0.i_2(causes)).iterator();
            // With no refused connection in the chain, any other IOException counts as
            // NETWORK_ERROR.
            BaseState result = ErrorType.NETWORK_ERROR;
            while (it.hasNext()) {
                Throwable cause = (Throwable) it.next();
                if (cause instanceof ConnectException) {
                    String message = cause.getMessage();
                    if (message != null && f0.h_2.M(message, "Connection refused", 0, false, 2) >= 0) {
                        result = baseState;
                        break;
                    }
                }
            }
            registerResult = new RegisterResult(result);
        } catch (Exception e5) {
            registerResult = new RegisterResult(ErrorType.NETWORK_ERROR);
        }
        return registerResult;
    }

    /**
     * NETWORK_ERROR is passed as the refused-connection state, so a refused connection is not told
     * apart from other network failures here.
     */
    public final BaseState deleteDevice(String str) {
        BaseState result;
        if (this.pins.isEmpty()) {
            return ErrorType.NOT_CONFIGURED;
        }
        ResponseBuilder postRequest = postRequest("/v1/delete", "{\"device_token\":" + ResponseBuilder.quoteJson(str) + "}", ErrorType.NETWORK_ERROR);
        if (postRequest instanceof ErrorResult) {
            HttpResponse httpResponse = ((ErrorResult) postRequest).error;
            result = httpResponse.status == 204 ? ErrorType.DELETED : toErrorResult(httpResponse);
            // A 401 unknown_token is folded into DELETED, so callers see one outcome for a token
            // the server does not hold.
            if (g0.x_2.d(result, ErrorType.UNKNOWN_TOKEN)) {
                result = ErrorType.DELETED;
            }
        } else {
            if (!(postRequest instanceof RegisterResult)) {
                throw new n.b_2();
            }
            result = ((RegisterResult) postRequest).result;
        }
        return result;
    }

    /**
     * Registers with an activation code. device_info is optional and built only from fields that
     * pass their checks.
     */
    public final BaseState registerDevice(String str, String str2, String str3) {
        g0.x_2.l(str, "code");
        if (this.pins.isEmpty()) {
            return ErrorType.NOT_CONFIGURED;
        }
        DeviceInfo deviceInfo = (DeviceInfo) this.tokenStore.e();
        String str4 = null;
        if (deviceInfo != null) {
            String[] fields = new String[5];
            // Names go through validateName with limits of 64, 64 and 16. A null result drops just
            // that field.
            String manufacturer = StringUtils.validateName(deviceInfo.manufacturer, 64);
            fields[0] = manufacturer != null ? "\"manufacturer\":".concat(ResponseBuilder.quoteJson(manufacturer)) : null;
            String model = StringUtils.validateName(deviceInfo.model, 64);
            fields[1] = model != null ? "\"model\":".concat(ResponseBuilder.quoteJson(model)) : null;
            String release = StringUtils.validateName(deviceInfo.androidRelease, 16);
            fields[2] = release != null ? "\"android_release\":".concat(ResponseBuilder.quoteJson(release)) : null;
            // Numbers out of range are left out
            Number sdk = deviceInfo.androidSdk;
            // android_sdk must be 1 to 1000. For example, 0 or 1001 drop the field and 34 keeps
            // it.
            if (sdk != null && (1L > sdk.longValue() || sdk.longValue() > 1000L)) {
                sdk = null;
            }
            fields[3] = sdk != null ? "\"android_sdk\":" + sdk.longValue() : null;
            Number versionCode = deviceInfo.appVersionCode;
            // app_version_code must be 1 to 2100000000. The upper bound still fits in a Java int.
            if (versionCode != null && (1L > versionCode.longValue() || versionCode.longValue() > 2100000000L)) {
                versionCode = null;
            }
            fields[4] = versionCode != null ? "\"app_version_code\":" + versionCode.longValue() : null;
            ArrayList arrayList = new ArrayList();
            for (String str5 : fields) {
                if (str5 != null) {
                    arrayList.add(str5);
                }
            }
            // If no field is left, device_info stays null and the request omits it. The retry
            // below then never happens.
            str4 = !arrayList.isEmpty() ? o.k_2.H(arrayList, ",", "{", "}", null, 56) : null;
        }
        BaseState sendRegistration = sendRegistration(str, str2, str3, str4);
        // Retry once without device_info when the server rejects the input
        return str4 != null && g0.x_2.d(sendRegistration, ErrorType.INVALID_INPUT) ? sendRegistration(str, str2, str3, null) : sendRegistration;
    }

    /**
     * device_info, when given, is inserted as raw JSON, so it must already be a complete object. A
     * refused connection is reported as CONNECTION_REFUSED.
     */
    public final BaseState sendRegistration(String str, String str2, String str3, String str4) {
        BaseState result;
        ResponseBuilder postRequest = postRequest("/v1/register", "{\"code\":" + ResponseBuilder.quoteJson(str) + ",\"device_public_key\":" + ResponseBuilder.quoteJson(str2) + ",\"device_token\":" + ResponseBuilder.quoteJson(str3) + (str4 != null ? ",\"device_info\":" + str4 + "}" : "}"), ErrorType.CONNECTION_REFUSED);
        if (postRequest instanceof ErrorResult) {
            HttpResponse httpResponse = ((ErrorResult) postRequest).error;
            if (httpResponse.status != 200) {
                return toErrorResult(httpResponse);
            }
            byte[] bArr = httpResponse.body;
            g0.x_2.l(bArr, "body");
            LinkedHashMap json = ResponseBuilder.parseJsonObject(bArr);
            DeviceConfig create = null;
            // A 200 body is accepted only if its key set matches DeviceConfig.ALLOWED_KEYS and
            // every field has the expected type. Any missing or mistyped field gives BAD_RESPONSE.
            if (json != null && g0.x_2.d(json.keySet(), DeviceConfig.ALLOWED_KEYS)) {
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
                                                create = ConfigParser.create(deviceId.longValue(), address, prefix.longValue(), nodePublicKey, port.longValue(), dns, mtu.longValue(), keepalive);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            result = create != null ? new ConfigResult(create) : ErrorType.BAD_RESPONSE;
        } else {
            if (!(postRequest instanceof RegisterResult)) {
                throw new n.b_2();
            }
            result = ((RegisterResult) postRequest).result;
        }
        return result;
    }
}
