/*
 * Stand-in for the activation server: HTTPS with TLS 1.3 only on 127.0.0.1, serving POST
 * /v1/register and POST /v1/delete as DeviceApi calls them. The codes it accepts, each with its
 * number of uses, are given when it starts; it hands out device ids, tunnel addresses from
 * 10.66.0.0/24, its own WireGuard public key and a UDP port, and remembers tokens and keys, so a
 * delete or a second register is judged against what it holds. Wrong codes count: after
 * triesBeforeWait of them it answers 429 with Retry-After until the wait is over. Its certificate
 * is made at start (keytool), and pin is its "sha256/" SPKI pin. On the UDP port it hands out it
 * is the tunnel's peer for the WireGuard stand-in (stubs/wg-go): it answers each datagram, a
 * handshake (type 1) with type 2 and an IP packet (type 4) with the packet as from its
 * destination, until stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public final class ActivationServer {
    public static final long WAIT_SECONDS = 60;
    private static final List<String> INFO_KEYS = List.of("manufacturer", "model", "android_release", "android_sdk", "app_version_code");

    public final HttpsServer server;
    /** The WireGuard port handed out, where the tunnel's peer answers. */
    public final DatagramSocket udp;
    public final String pin;
    public final String nodePublicKey;
    /** The device_info of the last registration request, as sent; null when it had none. */
    public volatile String lastDeviceInfo;
    private final Map<String, Integer> usesLeft;
    private final int triesBeforeWait;
    /** Registered devices by token. */
    private final Map<String, Device> devices = new HashMap<>();
    private int nextDeviceId = 1;
    private int wrongCodes;
    private long waitUntilMillis;

    public ActivationServer(Map<String, Integer> codes, int triesBeforeWait) throws Exception {
        this.usesLeft = new HashMap<>(codes);
        this.triesBeforeWait = triesBeforeWait;
        byte[] wgKey = new byte[32];
        new SecureRandom().nextBytes(wgKey);
        this.nodePublicKey = Base64.getEncoder().encodeToString(wgKey);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        Thread peer = new Thread(this::answerTunnel, "tunnel-peer");
        peer.setDaemon(true);
        peer.start();

        char[] password = "stand-in".toCharArray();
        File keys = File.createTempFile("activation-server", ".p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "server", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        keys.delete();
        byte[] spki = store.getCertificate("server").getPublicKey().getEncoded();
        this.pin = "sha256/" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(spki));

        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLSv1.3");
        tls.init(managers.getKeyManagers(), null, null);
        this.server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        this.server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = tls.getDefaultSSLParameters();
                parameters.setProtocols(new String[]{"TLSv1.3"});
                params.setSSLParameters(parameters);
            }
        });
        this.server.createContext("/v1/register", exchange -> answer(exchange, true));
        this.server.createContext("/v1/delete", exchange -> answer(exchange, false));
        this.server.start();
    }

    /** Points the app's activation setting (host, port and pin) at this server. */
    public void useInApp() {
        System.setProperty("activation.host", "127.0.0.1");
        System.setProperty("activation.port", String.valueOf(server.getAddress().getPort()));
        System.setProperty("activation.pins", pin);
    }

    public void stop() {
        server.stop(0);
        udp.close();
    }

    private void answerTunnel() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                byte[] reply = Arrays.copyOf(buf, in.getLength());
                if (reply.length > 0 && reply[0] == 1) {
                    reply[0] = 2;
                } else if (reply.length >= 24 && reply[0] == 4 && (reply[4] & 0xF0) == 0x40) {
                    // Source and destination trade places, addresses and (TCP, UDP) ports.
                    int ports = 4 + (reply[4] & 15) * 4;
                    swap(reply, 16, 20, 4);
                    if ((reply[13] == 6 || reply[13] == 17) && reply.length >= ports + 4) {
                        swap(reply, ports, ports + 2, 2);
                    }
                }
                udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                // stop() closed the socket, or the tunnel has gone.
            }
        }
    }

    private static void swap(byte[] bytes, int a, int b, int length) {
        for (int i = 0; i < length; i++) {
            byte t = bytes[a + i];
            bytes[a + i] = bytes[b + i];
            bytes[b + i] = t;
        }
    }

    private void answer(HttpExchange exchange, boolean register) throws IOException {
        int status;
        String body;
        String retryAfter = null;
        synchronized (this) {
            JSONObject request;
            try {
                request = "POST".equals(exchange.getRequestMethod())
                        ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            } catch (JSONException e) {
                request = null;
            }
            long waitMillis = waitUntilMillis - System.currentTimeMillis();
            if (register && request != null) {
                lastDeviceInfo = request.has("device_info") ? request.opt("device_info").toString() : null;
            }
            if (request == null || (register ? !validRegistration(request) : !request.keySet().equals(Set.of("device_token")))) {
                status = 400;
                body = "{\"error\":\"invalid_input\"}";
            } else if (!register) {
                boolean known = devices.remove(request.optString("device_token")) != null;
                status = known ? 204 : 401;
                body = known ? null : "{\"error\":\"unknown_token\"}";
            } else if (waitMillis > 0) {
                status = 429;
                body = "{\"error\":\"rate_limited\"}";
                retryAfter = String.valueOf((waitMillis + 999) / 1000);
            } else {
                Reply reply = register(request.optString("code"), request.optString("device_public_key"), request.optString("device_token"));
                status = reply.status;
                body = reply.body;
            }
        }
        if (retryAfter != null) {
            exchange.getResponseHeaders().set("Retry-After", retryAfter);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** code, device_public_key (a 32-byte key in Base64) and device_token strings, and device_info with known fields. */
    private static boolean validRegistration(JSONObject request) {
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!List.of("code", "device_public_key", "device_token", "device_info").contains(key)) {
                return false;
            }
        }
        if (!(request.opt("code") instanceof String) || !(request.opt("device_token") instanceof String)
                || request.optString("device_token").isEmpty() || !(request.opt("device_public_key") instanceof String)) {
            return false;
        }
        try {
            if (Base64.getDecoder().decode(request.getString("device_public_key")).length != 32) {
                return false;
            }
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
        JSONObject info = request.has("device_info") ? request.optJSONObject("device_info") : new JSONObject();
        if (info == null) {
            return false;
        }
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            if (!INFO_KEYS.contains(keys.next())) {
                return false;
            }
        }
        return true;
    }

    private Reply register(String code, String publicKey, String token) {
        Device known = devices.get(token);
        if (known != null) {
            // The same token again: a repeated request of the same key gets its registration back.
            return publicKey.equals(known.publicKey) ? new Reply(200, known.answer) : new Reply(409, "{\"error\":\"key_changed\"}");
        }
        for (Device device : devices.values()) {
            if (publicKey.equals(device.publicKey)) {
                return new Reply(409, "{\"error\":\"key_in_use\"}");
            }
        }
        Integer uses = usesLeft.get(code);
        if (uses == null) {
            if (++wrongCodes >= triesBeforeWait) {
                wrongCodes = 0;
                waitUntilMillis = System.currentTimeMillis() + WAIT_SECONDS * 1000;
            }
            return new Reply(403, "{\"error\":\"code_invalid\"}");
        }
        if (uses == 0) {
            return new Reply(403, "{\"error\":\"code_exhausted\"}");
        }
        usesLeft.put(code, uses - 1);
        int id = nextDeviceId++;
        String answer;
        try {
            answer = new JSONObject().put("device_id", id).put("address", "10.66.0." + (id + 1)).put("prefix", 24)
                    .put("node_public_key", nodePublicKey).put("port", udp.getLocalPort())
                    .put("dns", new JSONArray().put("10.66.0.1")).put("mtu", 1420).put("keepalive", 25).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        devices.put(token, new Device(publicKey, answer));
        return new Reply(200, answer);
    }

    private record Device(String publicKey, String answer) {}

    private record Reply(int status, String body) {}
}
