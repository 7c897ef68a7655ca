// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's object behind an API interface (a player, a world, an item's meta...).
 *
 * <p>A call goes to the public method of the same name and parameter types on the first backing
 * object that has one. Otherwise a default interface method runs as written; {@code setX(v)} keeps
 * the value and {@code getX()}, {@code isX()} and {@code hasX()} read it back; Paper's bare accessors
 * ({@code name(v)} and {@code name()}) keep and read a value too; anything else does nothing and
 * answers the return type's empty value (false, 0, null, an empty collection or Optional).
 */
public final class Stand implements InvocationHandler {

    /** A backing object that wants to know the proxy it stands behind. */
    public interface Bound {
        void bind(Object self);
    }

    private static final Map<Class<?>, Map<Method, Optional<Method>>> TARGETS = new ConcurrentHashMap<>();

    private final Object[] backings;
    private final Map<String, Object> props = Collections.synchronizedMap(new HashMap<>());

    private Stand(Object[] backings) {
        this.backings = backings;
    }

    /** A new object of {@code type} backed by {@code backings}, searched in order. */
    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, Object... backings) {
        return (T) ofTypes(new Class<?>[] {type}, backings);
    }

    /** A new object of all of {@code types} (the first gives the class loader). */
    public static Object ofTypes(Class<?>[] types, Object... backings) {
        Object proxy = Proxy.newProxyInstance(types[0].getClassLoader(), types, new Stand(backings));
        for (Object backing : backings) {
            if (backing instanceof Bound bound) bound.bind(proxy);
        }
        return proxy;
    }

    /** The handler behind a stand-in object, or null when it is not one. */
    public static Stand of(Object object) {
        return object != null && Proxy.isProxyClass(object.getClass())
                && Proxy.getInvocationHandler(object) instanceof Stand stand ? stand : null;
    }

    /** The first backing object of a stand-in object (or the object itself when it is not one). */
    @SuppressWarnings("unchecked")
    public static <T> T backing(Object object) {
        Stand stand = of(object);
        return (T) (stand == null ? object : stand.backings[0]);
    }

    /** The values kept by {@code setX} and the bare accessors, by property name. */
    public Map<String, Object> props() {
        return props;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object[] a = args == null ? new Object[0] : args;
        String name = method.getName();
        for (Object backing : backings) {
            Method target = target(backing, method);
            if (target == null) continue;
            try {
                return target.invoke(backing, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        if (method.getDeclaringClass() == Object.class) {
            return switch (name) {
                case "equals" -> proxy == a[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> backings[0].getClass().getSimpleName() + props;
            };
        }
        if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, a);
        Class<?> ret = method.getReturnType();
        if (a.length == 1 && name.length() > 3 && name.startsWith("set") && Character.isUpperCase(name.charAt(3))) {
            props.put(property(name, 3), a[0]);
            return ret.isInstance(proxy) ? proxy : empty(ret);
        }
        if (a.length == 0 && ret != void.class) {
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : name.startsWith("has") ? 3 : 0;
            if (prefix > 0 && name.length() > prefix && Character.isUpperCase(name.charAt(prefix))) {
                Object value = props.get(property(name, prefix));
                if (name.startsWith("has") && ret == boolean.class) return value != null;
                return value != null ? value : empty(ret);
            }
        }
        if (a.length == 1 && (ret == void.class || ret.isInstance(proxy))) {
            props.put(name, a[0]);
            return ret == void.class ? null : proxy;
        }
        if (a.length == 0 && ret != void.class && props.containsKey(name)) return props.get(name);
        return empty(ret);
    }

    private static Method target(Object backing, Method method) {
        Map<Method, Optional<Method>> targets = TARGETS.computeIfAbsent(backing.getClass(), c -> new ConcurrentHashMap<>());
        return targets.computeIfAbsent(method, m -> {
            try {
                Method found = backing.getClass().getMethod(m.getName(), m.getParameterTypes());
                if (found.getDeclaringClass() == Object.class) return Optional.empty();
                found.setAccessible(true);
                return Optional.of(found);
            } catch (NoSuchMethodException | RuntimeException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static String property(String name, int prefix) {
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    /** The value a call answers when nothing was kept for it. */
    public static Object empty(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == char.class) return (char) 0;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == Optional.class) return Optional.empty();
        if (type == List.class || type == Collection.class) return List.of();
        if (type == Set.class) return Set.of();
        if (type == Map.class) return Map.of();
        return null;
    }
}
