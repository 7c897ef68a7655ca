package com.norsaria.modules.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Turns a received order into a {@link StoreOrder}. The JSON form (webhook body, and each entry of
 * a polled {@code orders} array):
 * <pre>{"id": "1001", "player": "Steve", "uuid": "...", "packages": [{"id": "vip", "quantity": 1}],
 *  "commands": ["..."]}</pre>
 * {@code player} or {@code uuid} may be left out (not both); {@code quantity} defaults to 1 and
 * {@code commands} (raw console commands) to none. Anything the rules refuse throws
 * {@link IllegalArgumentException} with the reason.
 */
final class OrderParser {

    /** What an order may contain; a snapshot of store.yml. */
    record Rules(Map<String, StorePackage> packages, Pattern playerName, int maxQuantity,
                 int maxPackagesPerOrder, boolean allowRawCommands, int maxRawCommands) {
    }

    /** Order ids end up in console commands ({order}), so only these characters pass. */
    private static final Pattern ORDER_ID = Pattern.compile("[A-Za-z0-9_.:-]{1,64}");
    private static final Pattern UUID_FORM =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private OrderParser() {
    }

    /** The uuid written in {@code text}, or null if it is not one. */
    static UUID uuid(String text) {
        return text != null && UUID_FORM.matcher(text.trim()).matches() ? UUID.fromString(text.trim()) : null;
    }

    static StoreOrder parse(String json, String source, Rules rules) {
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("body is not JSON");
        }
        if (!root.isJsonObject()) throw new IllegalArgumentException("body is not a JSON object");
        return parse(root.getAsJsonObject(), source, rules);
    }

    static StoreOrder parse(JsonObject json, String source, Rules rules) {
        String id = string(json, "id");
        if (id == null || !ORDER_ID.matcher(id).matches()) throw new IllegalArgumentException("missing or bad id");

        String name = string(json, "player");
        if (name != null && !rules.playerName().matcher(name).matches()) {
            throw new IllegalArgumentException("bad player name '" + name + "'");
        }
        String uuidText = string(json, "uuid");
        UUID uuid = uuid(uuidText);
        if (uuidText != null && uuid == null) throw new IllegalArgumentException("bad uuid '" + uuidText + "'");
        if (name == null && uuid == null) throw new IllegalArgumentException("no player or uuid");

        List<StoreOrder.Line> lines = new ArrayList<>();
        for (JsonElement element : array(json, "packages")) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("a package entry is not an object");
            JsonObject entry = element.getAsJsonObject();
            String packageId = string(entry, "id");
            StorePackage pkg = packageId == null ? null : rules.packages().get(packageId.toLowerCase(java.util.Locale.ROOT));
            if (pkg == null) throw new IllegalArgumentException("unknown package '" + packageId + "'");
            int quantity;
            try {
                quantity = entry.has("quantity") ? entry.get("quantity").getAsInt() : 1;
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("bad quantity for '" + pkg.id() + "'");
            }
            if (quantity < 1 || quantity > Math.min(rules.maxQuantity(), pkg.maxQuantity())) {
                throw new IllegalArgumentException("quantity " + quantity + " of '" + pkg.id() + "' is out of range");
            }
            lines.add(new StoreOrder.Line(pkg.id(), quantity));
        }
        if (lines.size() > rules.maxPackagesPerOrder()) throw new IllegalArgumentException("too many packages");

        List<String> commands = new ArrayList<>();
        for (JsonElement element : array(json, "commands")) {
            if (!element.isJsonPrimitive()) throw new IllegalArgumentException("a command is not a string");
            commands.add(element.getAsString());
        }
        if (!commands.isEmpty() && !rules.allowRawCommands()) throw new IllegalArgumentException("raw commands are not allowed");
        if (commands.size() > rules.maxRawCommands()) throw new IllegalArgumentException("too many raw commands");
        if (lines.isEmpty() && commands.isEmpty()) throw new IllegalArgumentException("empty order");

        return new StoreOrder(id, source, name, uuid, List.copyOf(lines), List.copyOf(commands),
                System.currentTimeMillis(), 0L, "pending", null);
    }

    /** A string or number member, trimmed; null when absent, null or blank. */
    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive()) return null;
        String text = value.getAsString().trim();
        return text.isEmpty() ? null : text;
    }

    private static JsonArray array(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || value.isJsonNull()) return new JsonArray();
        if (!value.isJsonArray()) throw new IllegalArgumentException("'" + key + "' is not an array");
        return value.getAsJsonArray();
    }
}
