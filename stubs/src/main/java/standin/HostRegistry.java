// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/**
 * A registry of the stand-in server: the public constants of an API type (its enum constants or
 * static fields), keyed by their own key, or else by the constant's name lower-cased.
 */
public final class HostRegistry<T> implements Registry<T> {

    private final Class<T> type;
    private Map<NamespacedKey, T> entries;

    private HostRegistry(Class<T> type) {
        this.type = type;
    }

    public static <T> Registry<T> of(Class<T> type) {
        return new HostRegistry<>(type);
    }

    /** Read on first use, so the constants' class is fully set up by then. */
    private synchronized Map<NamespacedKey, T> entries() {
        if (entries != null) return entries;
        Map<NamespacedKey, T> map = new LinkedHashMap<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !type.isAssignableFrom(field.getType())) continue;
            try {
                T value = type.cast(field.get(null));
                if (value == null) continue;
                NamespacedKey key = value instanceof Keyed keyed ? keyed.getKey() : null;
                map.putIfAbsent(key != null ? key : NamespacedKey.minecraft(field.getName().toLowerCase(Locale.ROOT)), value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        entries = map;
        return map;
    }

    @Override
    public T get(NamespacedKey key) {
        return key == null ? null : entries().get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return entries().values().iterator();
    }
}
