/*
 * Replacement for the LCM_A_CN store's server, which this project can't reach: a small HTTP server
 * (the JDK's own) on 127.0.0.1, at the port of storeApiHost in res/raw/appinfo. Tests and the
 * start run it. It answers the menubar list and the login requests the store plug-in makes.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {
    private final HttpServer server;

    private StoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/menubar/", this::menubar);
        server.createContext("/auth/", this::auth);
        server.start();
    }

    /** Starts the server at the port of apiHost, the storeApiHost setting of res/raw/appinfo. */
    public static StoreServer start(String apiHost) throws IOException {
        return new StoreServer(URI.create(apiHost).getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** A list a test serves instead of the data file's (null: the data file's). */
    private static volatile String menubarList;

    /** Serves menubarButtonList (a JSON array) as the menubar list, or the data file's again when null. */
    public static void setMenubarList(String menubarButtonList) {
        menubarList = menubarButtonList == null ? null : "{\"menubar_button_list\":" + menubarButtonList + "}";
    }

    /**
     * POST /menubar/list with the app's bundleId answers menubar_list.json; its paths starting with
     * "/menubar/" become addresses on this server. GET /menubar/icon/NAME.png serves that icon file.
     */
    private void menubar(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/menubar/list") && exchange.getRequestMethod().equals("POST")) {
            if (!readBody(exchange).contains("\"bundleId\"")) {
                sendJson(exchange, 400, "{\"error\":\"bundleId missing\"}");
                return;
            }
            String list = menubarList != null ? menubarList : new String(resource("menubar_list.json"), StandardCharsets.UTF_8);
            String self = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
            sendJson(exchange, 200, list.replace("\"/menubar/", "\"" + self + "/menubar/"));
        } else if (path.matches("/menubar/icon/[a-z_]+\\.png") && resource(path.substring(14)) != null) {
            send(exchange, 200, "image/png", resource(path.substring(14)));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = StoreServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void auth(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("/auth/login".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                authLogin(exchange, new JSONObject(readBody(exchange)));
            } else if ("/auth/sendVerifyCode".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                authSendVerifyCode(exchange, new JSONObject(readBody(exchange)));
            } else if ("/auth/initParams".equals(path) && "GET".equals(exchange.getRequestMethod())) {
                authInitParams(exchange);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            sendJson(exchange, 400, message(e.getMessage()));
        }
    }

    /** The resend interval of the verification code. */
    static final long VERIFY_CODE_INTERVAL_MILLIS = 60_000L;
    /** The salt AuthTask appends to the phone number before hashing it into sig. */
    static final String VERIFY_SIG_SALT = "SIG_SALT_PLACEHOLDER";

    /** A store user: one per distinct credential, signed in again by its sso token. */
    static final class AuthUser {
        final String openId = UUID.randomUUID().toString().replace("-", "");
        final String ssoToken = UUID.randomUUID().toString().replace("-", "");
        final long mid;

        AuthUser(long mid) {
            this.mid = mid;
        }
    }

    private final Map<String, AuthUser> usersByCredential = new ConcurrentHashMap<>();
    private final Map<String, AuthUser> usersBySsoToken = new ConcurrentHashMap<>();
    private final Map<String, Long> verifyCodeSentAt = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenKey = new byte[32];
    private volatile String lastLoginBody;

    {
        random.nextBytes(tokenKey);
    }

    /** The body of the last login request this server received. */
    public String lastLoginBody() {
        return lastLoginBody;
    }

    /**
     * credential is either the JSON of a login method (one user per distinct credential) or an sso
     * token this server issued; any other sso token is refused with 401.
     */
    private synchronized void authLogin(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        lastLoginBody = body.toString();
        String credential = body.optString("credential");
        if (credential.isEmpty() || body.optJSONObject("capability") == null) {
            sendJson(exchange, 400, message("credential and capability are required"));
            return;
        }
        AuthUser user;
        if (credential.startsWith("{")) {
            new JSONObject(credential); // a malformed one is refused with 400
            user = usersByCredential.get(credential);
            if (user == null) {
                user = new AuthUser(10001L + usersByCredential.size());
                usersByCredential.put(credential, user);
                usersBySsoToken.put(user.ssoToken, user);
            }
        } else {
            user = usersBySsoToken.get(credential);
            if (user == null) {
                sendJson(exchange, 401, message("unknown sso token"));
                return;
            }
        }
        JSONObject response = new JSONObject()
                .put("accessToken", accessToken(user))
                .put("ssoToken", user.ssoToken)
                .put("userInfo", new JSONObject().put("openId", user.openId).put("mid", String.valueOf(user.mid)));
        sendJson(exchange, 200, response.toString());
    }

    /** Three dot-separated parts: Base64 JSON header, Base64 JSON payload, HMAC-SHA256 signature. */
    private String accessToken(AuthUser user) throws JSONException {
        JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT");
        JSONObject payload = new JSONObject().put("openId", user.openId).put("mid", user.mid)
                .put("iat", System.currentTimeMillis() / 1000);
        String unsigned = base64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
            return unsigned + "." + base64(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void authSendVerifyCode(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String phone = body.optString("phone");
        if (!phone.matches("\\d{5,15}")) {
            sendJson(exchange, 400, message("invalid phone number"));
            return;
        }
        if (!md5Hex(phone + VERIFY_SIG_SALT).equals(body.optString("sig"))) {
            sendJson(exchange, 403, message("bad sig"));
            return;
        }
        long now = System.currentTimeMillis();
        Long sentAt = verifyCodeSentAt.get(phone);
        if (sentAt != null && now - sentAt < VERIFY_CODE_INTERVAL_MILLIS) {
            sendJson(exchange, 200, new JSONObject().put("status", "2").put("message", "interval not reached").toString());
            return;
        }
        verifyCodeSentAt.put(phone, now);
        String verifyCode = String.format("%06d", random.nextInt(1_000_000));
        sendJson(exchange, 200, new JSONObject().put("status", "1").put("verifyCode", verifyCode)
                .put("message", "sent").toString());
    }

    /** The login methods, from auth_login_list.json beside this class. */
    private void authInitParams(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.matches("(.*&)?bundleId=[^&]+.*")) {
            sendJson(exchange, 400, message("bundleId is required"));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", resource("auth_login_list.json"));
    }

    static String message(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
