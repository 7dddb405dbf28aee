// Stand-in for the game's pay server (a game's server, not rebuilt here): a small HTTP server on this
// machine that answers C.getAmazonPayUrl's verify requests, crediting each receipt once.
package com.geaxgame.server;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer {
    private final HttpServer server;
    private final Set<String> credited = ConcurrentHashMap.newKeySet();

    /** Starts on the given port of localhost, or on a free one with 0. */
    public PayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Uri request = Uri.parse(exchange.getRequestURI().toString());
            byte[] body = answer(request.getQueryParameter("receiptId")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The JSON answer to a verify request for the receipt. */
    protected String answer(String receiptId) {
        if (credited.add(receiptId)) {
            return "{\"status\":\"ok\"}";
        }
        return "{\"status\":\"fail\",\"msg\":\"receipt already credited\"}";
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
