/*
 * Runs an end-to-end demo. It starts a local HTTP server on a free port, sends an HFRequest to it
 * through an HFHttpClient whose base URL points at that port, and prints the result. It then
 * round-trips a string through AESCoder and prints an MD5Coder digest. The server is stopped in
 * the finally block even if the request or the coder calls throw.
 */
package com.garnonia.hyperion.core.example;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResult;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hfendecrypt.MD5Coder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Example of the library: an HFRequest to a server it starts on 127.0.0.1, then a coder round trip.
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port. The port is read back below through getAddress
        // to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Echoes the raw query string. getQuery returns null when the URI has none, which
                // gives "hello null".
                byte[] answer = ("hello " + exchange.getRequestURI().getQuery()).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        try {
            HFHttpClient client = new HFHttpClient();
            client.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
            HFResult<String> result = new HFRequest.Builder().url("/hello").param("name", "library").build()
                    .execute(client, String.class);
            System.out.println("HFRequest " + result.request().url() + " -> " + result.statusCode() + " " + result.result());

            String sealed = AESCoder.urlEncodeECB("library", "0123456789abcdef");
            System.out.println("AESCoder " + sealed + " -> " + AESCoder.urlDecodeECB(sealed, "0123456789abcdef")
                    + ", MD5Coder " + MD5Coder.md5("library"));
        } finally {
            server.stop(0);
        }
    }
}
