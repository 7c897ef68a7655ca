// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** The metadata values plug-ins set on one object, by key, at most one per plug-in. */
public final class Metadata {

    private final Map<String, List<MetadataValue>> values = new HashMap<>();

    public synchronized List<MetadataValue> get(String key) {
        return List.copyOf(values.getOrDefault(key, List.of()));
    }

    public synchronized boolean has(String key) {
        return values.containsKey(key);
    }

    public synchronized void set(String key, MetadataValue value) {
        List<MetadataValue> list = values.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(old -> old.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    public synchronized void remove(String key, Plugin owner) {
        List<MetadataValue> list = values.get(key);
        if (list == null) return;
        list.removeIf(old -> old.getOwningPlugin() == owner);
        if (list.isEmpty()) values.remove(key);
    }
}
