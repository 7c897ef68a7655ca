// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The byte form of an item stack: JSON with its type, amount and meta (names and lore as text with
 * their colours and decorations, enchantments, flags, persistent data and the other kept values:
 * numbers, strings, enum constants, colours, head profiles). Values of kinds it cannot write (a held
 * block state, firework effects) are left out.
 */
public final class ItemCodec {

    private ItemCodec() {}

    /**
     * Paper's serializeAsBytes writes the item as compressed NBT tagged with a data version; this
     * writes plain UTF-8 JSON in the layout below, so neither can read the other's bytes.
     */
    public static byte[] encode(ItemStack item) {
        JsonObject json = new JsonObject();
        json.addProperty("type", item.getType().name());
        json.addProperty("amount", item.getAmount());
        if (item.hasItemMeta()) {
            HostMeta meta = HostMeta.backing(item.getItemMeta());
            JsonObject m = new JsonObject();
            JsonObject props = new JsonObject();
            meta.props().forEach((key, value) -> {
                JsonElement v = value(value);
                if (v != null) props.add(key, v);
            });
            m.add("props", props);
            m.add("enchants", enchants(meta.enchants()));
            m.add("stored", enchants(meta.stored()));
            JsonArray flags = new JsonArray();
            meta.flags().forEach(f -> flags.add(f.name()));
            m.add("flags", flags);
            JsonObject data = new JsonObject();
            meta.data().values().forEach((key, value) -> data.add(key.asString(), value(value)));
            m.add("data", data);
            json.add("meta", m);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack decode(byte[] bytes) {
        JsonObject json;
        try {
            json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not an item's bytes", e);
        }
        Material type = Material.getMaterial(json.get("type").getAsString());
        if (type == null) throw new IllegalArgumentException("Unknown item type " + json.get("type"));
        ItemStack item = new ItemStack(type, json.get("amount").getAsInt());
        JsonObject m = json.getAsJsonObject("meta");
        if (m != null) {
            ItemMeta proxy = HostMeta.of(type);
            HostMeta meta = HostMeta.backing(proxy);
            m.getAsJsonObject("props").entrySet().forEach(e -> meta.props().put(e.getKey(), read(e.getValue())));
            readEnchants(m.getAsJsonObject("enchants"), meta.enchants());
            readEnchants(m.getAsJsonObject("stored"), meta.stored());
            m.getAsJsonArray("flags").forEach(f -> meta.flags().add(ItemFlag.valueOf(f.getAsString())));
            m.getAsJsonObject("data").entrySet().forEach(e ->
                    meta.data().values().put(NamespacedKey.fromString(e.getKey()), read(e.getValue())));
            item.setItemMeta(proxy);
        }
        return item;
    }

    private static JsonObject enchants(Map<Enchantment, Integer> enchants) {
        JsonObject json = new JsonObject();
        enchants.forEach((e, level) -> json.addProperty(e.getKey().asString(), level));
        return json;
    }

    private static void readEnchants(JsonObject json, Map<Enchantment, Integer> into) {
        json.entrySet().forEach(e -> {
            Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(e.getKey()));
            if (enchantment != null) into.put(enchantment, e.getValue().getAsInt());
        });
    }

    /** A kept value as {@code {"t": kind, "v": value}}; null for kinds that are not written. */
    private static JsonElement value(Object value) {
        JsonObject json = new JsonObject();
        String kind;
        if (value instanceof Component c) {
            kind = "text";
            json.add("v", text(c));
        } else if (value instanceof List<?> list) {
            kind = "list";
            JsonArray array = new JsonArray();
            for (Object o : list) {
                JsonElement e = value(o);
                if (e == null) return null;
                array.add(e);
            }
            json.add("v", array);
        } else if (value instanceof String || value instanceof Boolean || value instanceof Number) {
            kind = value.getClass().getSimpleName();
            if (value instanceof Number n) json.addProperty("v", n);
            else if (value instanceof Boolean b) json.addProperty("v", b);
            else json.addProperty("v", (String) value);
        } else if (value instanceof Color c) {
            kind = "color";
            json.addProperty("v", c.asARGB());
        } else if (value instanceof PlayerProfile p) {
            kind = "profile";
            JsonObject profile = new JsonObject();
            if (p.getId() != null) profile.addProperty("id", p.getId().toString());
            if (p.getName() != null) profile.addProperty("name", p.getName());
            json.add("v", profile);
        } else if (value instanceof Enum<?> e) {
            kind = "enum:" + e.getDeclaringClass().getName();
            json.addProperty("v", e.name());
        } else {
            return null;
        }
        json.addProperty("t", kind);
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        String kind = json.get("t").getAsString();
        JsonElement v = json.get("v");
        switch (kind) {
            case "text": return component(v.getAsJsonObject());
            case "list": {
                List<Object> list = new ArrayList<>();
                v.getAsJsonArray().forEach(e -> list.add(read(e)));
                return List.copyOf(list);
            }
            case "String": return v.getAsString();
            case "Boolean": return v.getAsBoolean();
            case "Byte": return v.getAsByte();
            case "Short": return v.getAsShort();
            case "Integer": return v.getAsInt();
            case "Long": return v.getAsLong();
            case "Float": return v.getAsFloat();
            case "Double": return v.getAsDouble();
            case "color": return Color.fromARGB(v.getAsInt());
            case "profile": {
                JsonObject p = v.getAsJsonObject();
                return Bukkit.createProfile(p.has("id") ? UUID.fromString(p.get("id").getAsString()) : null,
                        p.has("name") ? p.get("name").getAsString() : null);
            }
            default:
                try {
                    Class<? extends Enum> type = (Class<? extends Enum>) Class.forName(kind.substring(5));
                    return Enum.valueOf(type, v.getAsString());
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("Unknown kept value " + kind, e);
                }
        }
    }

    /** Text and translations with their colour, decorations and children. */
    private static JsonObject text(Component component) {
        JsonObject json = new JsonObject();
        // Only text content and translation keys are kept: other component kinds come back as
        // empty text, and translation arguments, fonts and click or hover events are dropped,
        // where a server's item bytes keep the whole component.
        if (component instanceof TextComponent t) json.addProperty("text", t.content());
        else if (component instanceof TranslatableComponent t) json.addProperty("translate", t.key());
        else json.addProperty("text", "");
        Style style = component.style();
        if (style.color() != null) json.addProperty("color", style.color().asHexString());
        style.decorations().forEach((d, state) -> {
            if (state != TextDecoration.State.NOT_SET) json.addProperty(d.name(), state == TextDecoration.State.TRUE);
        });
        if (!component.children().isEmpty()) {
            JsonArray children = new JsonArray();
            component.children().forEach(c -> children.add(text(c)));
            json.add("extra", children);
        }
        return json;
    }

    private static Component component(JsonObject json) {
        Style.Builder style = Style.style();
        if (json.has("color")) style.color(TextColor.fromHexString(json.get("color").getAsString()));
        for (TextDecoration d : TextDecoration.values()) {
            if (json.has(d.name())) style.decoration(d, json.get(d.name()).getAsBoolean());
        }
        List<Component> children = new ArrayList<>();
        if (json.has("extra")) json.getAsJsonArray("extra").forEach(e -> children.add(component(e.getAsJsonObject())));
        Component base = json.has("translate") ? Component.translatable(json.get("translate").getAsString())
                : Component.text(json.get("text").getAsString());
        return base.style(style.build()).children(children);
    }
}
