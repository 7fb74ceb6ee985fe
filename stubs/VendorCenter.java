/*
 * A stand-in for the vendor's center (客户中心的替身): java stubs/VendorCenter.java PORT, from the project root.
 * It refuses every app check, the product's licence check.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class VendorCenter {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/config", exchange -> {
            Map<String, String> query = query(exchange);
            Path config = Path.of("stubs/config", query.get("productId"), query.get("appName") + ".json");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            answer(exchange, Files.exists(config) ? 200 : 404, Files.exists(config) ? Files.readString(config) : "{}");
        });
        server.createContext("/startup", exchange -> {
            String report = "start reported: " + query(exchange);
            System.out.println(report);
            answer(exchange, 200, report);
        });
        server.createContext("/app/check", exchange -> answer(exchange, 200, "false"));
        server.start();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue[1]);
        }
        return query;
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
