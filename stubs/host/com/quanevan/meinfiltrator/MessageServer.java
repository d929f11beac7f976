// Stand-in for the publisher's message server, a host that this project does not rebuild: it
// serves one JSON file (stubs/message.json) over HTTP on the loopback address and port of the
// app's message_url setting, for the start command.
package com.quanevan.meinfiltrator;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

final class MessageServer {
    private MessageServer() {
    }

    static HttpServer start(URL url, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
