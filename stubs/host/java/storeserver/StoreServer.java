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
            String self = "http://127.0.0.1:" + server.getAddress().getPort();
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
        send(exchange, 404, "text/plain", new byte[0]);
    }
}
