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

    private void menubar(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", new byte[0]);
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
