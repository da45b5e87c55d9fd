// Stand-in for a Discord webhook: an HTTP server on 127.0.0.1 that keeps the messages posted to
// http://127.0.0.1:PORT/api/webhooks/ID/TOKEN and edited at .../messages/MESSAGE_ID, and prints each.
// Usage: java -cp stubs/target/server-stub.jar standin.Discord PORT (0 takes a free one).
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Discord {
    private final Map<String, String> messages = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong(1000L);
    private final AtomicInteger posts = new AtomicInteger();
    private final AtomicInteger edits = new AtomicInteger();
    private final HttpServer server;

    public Discord(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/webhooks/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in Discord webhook: " + new Discord(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/webhooks/1/token";
    }

    /** Message id to the JSON body that it holds. */
    public Map<String, String> messages() {
        return Map.copyOf(messages);
    }

    public int posts() {
        return posts.get();
    }

    public int edits() {
        return edits.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "", api, webhooks, ID, TOKEN, and for an edit: messages, MESSAGE_ID
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The webhook id and token are not checked, unlike Discord, which rejects ones it does not
        // know.
        boolean post = exchange.getRequestMethod().equals("POST") && parts.length == 5;
        boolean edit = exchange.getRequestMethod().equals("PATCH") && parts.length == 7
                && parts[5].equals("messages") && messages.containsKey(parts[6]);

        if (!post && !edit) {
            answer(exchange, 404, "{\"message\":\"Unknown Message\"}");
            return;
        }

        String id = post ? String.valueOf(lastId.incrementAndGet()) : parts[6];
        // An edit replaces the whole stored body, unlike Discord, where PATCH changes only the
        // fields it sends.
        messages.put(id, body);
        (post ? posts : edits).incrementAndGet();
        System.out.println((post ? "Posted" : "Edited") + " message " + id + ":\n" + body.replace("\\n", "\n"));
        // Every post is answered 200 with the id, unlike Discord, which answers 204 with no body
        // unless wait=true is asked.
        answer(exchange, 200, "{\"id\":\"" + id + "\"}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
