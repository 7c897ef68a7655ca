package com.norsaria.modules.integrations;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

import net.kyori.adventure.text.Component;

/**
 * Thin reflection shim for optional APIs that are not compile-dependencies:
 * the first public static one-argument method matching one of the candidate
 * names is invoked by reflection, and the API is reported as unavailable if
 * the class or no such method is present.
 */
final class OptionalApi {

    private final String moduleId;
    private final String className;
    private final Class<?> argumentType;
    private final String[] candidates;
    /**
     * resolved is written after method and inside the lock, so a volatile read of true in the fast
     * path also sees the final method.
     */
    private volatile boolean resolved;
    private volatile Method method;

    OptionalApi(String moduleId, String className, Class<?> argumentType, String... candidates) {
        this.moduleId = moduleId;
        this.className = className;
        this.argumentType = argumentType;
        this.candidates = candidates;
    }

    boolean available() {
        return resolve() != null;
    }

    /** Calls the resolved method; {@code null} when it is missing, the module is inactive or the call fails. */
    String call(Object argument) {
        Method m = resolve();
        // The module state is checked on every call, so toggling the module takes effect without
        // resolving again.
        if (m == null || !NorsaRia.get().modules().isActive(moduleId)) return null;
        try {
            return text(m.invoke(null, argument));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Turns the returned value into text: unwraps {@link Optional}s, renders
     * components and strings directly and otherwise tries a few common
     * name accessors before falling back to {@code toString()}.
     */
    private static String text(Object o) {
        if (o instanceof Optional<?> op) o = op.orElse(null);
        if (o == null) return null;
        if (o instanceof Component c) return Text.plain(c);
        if (o instanceof String s) return s;
        for (String accessor : new String[] {"name", "getName", "displayName", "tag"}) {
            try {
                Method get = o.getClass().getMethod(accessor);
                if (get.getParameterCount() != 0) continue;
                Object result = get.invoke(o);
                if (result == null) continue;
                return result instanceof Component c ? Text.plain(c) : result.toString();
            } catch (Exception ignored) {
                // try the next accessor
            }
        }
        return o.toString();
    }

    private Method resolve() {
        // Resolution runs once per instance, failures included: a missing class or method stays
        // unavailable until a new OptionalApi is built.
        if (resolved) return method;
        synchronized (this) {
            if (resolved) return method;
            try {
                // The class is only loaded, not initialized, so its static initializers do not run
                // here.
                Class<?> type = Class.forName(className, false, NorsaRia.class.getClassLoader());
                resolution:
                for (String name : candidates) {
                    for (Method m : type.getMethods()) {
                        if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) continue;
                        if (m.getParameterCount() != 1) continue;
                        // The parameter type only has to accept argumentType. A parameter declared
                        // as Object matches any argumentType.
                        if (!m.getParameterTypes()[0].isAssignableFrom(argumentType)) continue;
                        method = m;
                        break resolution;
                    }
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                method = null;
            }
            resolved = true;
            return method;
        }
    }
}
