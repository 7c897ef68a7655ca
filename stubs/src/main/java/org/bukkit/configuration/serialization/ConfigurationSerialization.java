// Stand-in for Paper's org.bukkit.configuration.serialization.ConfigurationSerialization: only the members NorsaRia calls.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/** Turns maps written from {@link ConfigurationSerializable} values back into values. */
public final class ConfigurationSerialization {

    /** The key naming the class of a serialized value. */
    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {
    }

    /** The value a map with {@code ==} stands for. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object type = args.get(SERIALIZED_TYPE_KEY);
        if (type == null) throw new IllegalArgumentException("No '" + SERIALIZED_TYPE_KEY + "' key in " + args);
        Class<? extends ConfigurationSerializable> clazz;
        try {
            clazz = Class.forName(type.toString(), true, ConfigurationSerialization.class.getClassLoader())
                    .asSubclass(ConfigurationSerializable.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IllegalArgumentException("Specified class does not exist ('" + type + "')", e);
        }
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method method = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(method.getModifiers())
                            && ConfigurationSerializable.class.isAssignableFrom(method.getReturnType())) {
                        return (ConfigurationSerializable) method.invoke(null, args);
                    }
                } catch (NoSuchMethodException e) {
                    // try the next way
                }
            }
            Constructor<? extends ConfigurationSerializable> constructor = clazz.getConstructor(Map.class);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // An exception thrown by the deserializer surfaces here as IllegalArgumentException,
            // whereas Bukkit logs the failure and returns null.
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e);
        }
    }
}
