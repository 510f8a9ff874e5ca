// Stand-in for the shop's API server (the real shop can't be had here), on the JDK's own HTTP server.
// GET /spotwifi_productlist serves the products of a catalogue file as {"response":{"products":[...]}};
// GET /spotwifi_createorder?... records the order's parameters and answers {"response":{"order_id":"<n>"}}.
// Run alone from the project root: java stubs/shop/shop/ShopServer.java PORT [CATALOGUE]
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShopServer {

    /** The parameters of each order taken, in order; the order id is its place plus 1001. */
    public final List<Map<String, String>> orders = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ShopServer(int port, Path catalogue) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/spotwifi_productlist", exchange ->
                answer(exchange, "{\"response\":{\"products\":"
                        + new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8) + "}}"));
        server.createContext("/spotwifi_createorder", exchange -> {
            Map<String, String> order = parameters(exchange.getRequestURI().getRawQuery());
            String orderId;
            synchronized (orders) {
                orders.add(order);
                orderId = String.valueOf(1000 + orders.size());
            }
            System.out.println("order " + orderId + ": " + order);
            answer(exchange, "{\"response\":{\"order_id\":\"" + orderId + "\"}}");
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parameters(String query) throws UnsupportedEncodingException {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            parameters.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ShopServer shop = new ShopServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/shop/catalogue.json"));
        System.out.println("shop stand-in on http://127.0.0.1:" + shop.port() + "/");
    }
}
