// Stand-in for Discord's webhooks: the messages the integrations module posts, received on 127.0.0.1.
package standin.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code POST /api/webhooks/<id>/<token>} with a JSON message, as Discord takes it: a message
 * needs {@code content} (at most 2000 characters) or {@code embeds}, else 400; a good one is
 * kept, printed as {@code [discord <id>] <username>: <text>} and answered 204.
 */
public final class Discord implements AutoCloseable {

    /** One received message: the webhook id and the JSON body. */
    public record Message(String webhook, JsonObject body) {

        /** The content, else the first embed's title and description. */
        public String text() {
            if (body.has("content")) return body.get("content").getAsString();
            JsonObject embed = body.getAsJsonArray("embeds").get(0).getAsJsonObject();
            return (embed.has("title") ? embed.get("title").getAsString() + " " : "")
                    + (embed.has("description") ? embed.get("description").getAsString() : "");
        }
    }

    private final HttpServer server;
    private final List<Message> received = new ArrayList<>();

    /** Serves on 127.0.0.1 at {@code port} (0: any free port). */
    public Discord(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/webhooks/", this::handle);
        server.start();
    }

    /** The URL of webhook {@code id}, to set as a channel's {@code url} (or {@code default-url}). */
    public String webhook(String id) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/webhooks/" + id + "/standin-token";
    }

    /** Every message received so far, oldest first. */
    public synchronized List<Message> received() {
        return List.copyOf(received);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 5 || !exchange.getRequestMethod().equals("POST")) {
                Outside.reply(exchange, 404, "{\"message\": \"Unknown Webhook\", \"code\": 10015}");
                return;
            }
            JsonObject body;
            try {
                JsonElement json = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = json.getAsJsonObject();
            } catch (RuntimeException e) {
                Outside.reply(exchange, 400, "{\"message\": \"The request body contains invalid JSON.\", \"code\": 50109}");
                return;
            }
            boolean content = body.has("content") && !body.get("content").getAsString().isEmpty();
            boolean embeds = body.has("embeds") && !body.getAsJsonArray("embeds").isEmpty();
            if (!content && !embeds) {
                Outside.reply(exchange, 400, "{\"message\": \"Cannot send an empty message\", \"code\": 50006}");
                return;
            }
            if (content && body.get("content").getAsString().length() > 2000) {
                Outside.reply(exchange, 400, "{\"content\": [\"Must be 2000 or fewer in length.\"]}");
                return;
            }
            Message message = new Message(path[3], body);
            synchronized (this) {
                received.add(message);
            }
            System.out.println("[discord " + path[3] + "] "
                    + (body.has("username") ? body.get("username").getAsString() : "Webhook") + ": " + message.text());
            exchange.sendResponseHeaders(204, -1);
        }
    }
}
