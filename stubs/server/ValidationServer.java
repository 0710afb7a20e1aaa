// Stand-in for the game's validation server, on 127.0.0.1: the APK licence check always refuses,
// the purchase check answers unpaid, failure reports are taken. Each request's path and form
// fields are printed. Run as: java stubs/server/ValidationServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ValidationServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/validate", exchange -> answer(exchange, "{\"success\":false,\"message\":\"refused\"}"));
        server.createContext("/iap", exchange -> answer(exchange, "{\"success\":false,\"finish\":false,\"message\":\"\"}"));
        server.createContext("/report", exchange -> answer(exchange, "{}"));
        server.start();
        System.out.println("ValidationServer on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        for (String field : form.split("&")) {
            line.append("\n  ").append(URLDecoder.decode(field, StandardCharsets.UTF_8));
        }
        System.out.println(line);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
