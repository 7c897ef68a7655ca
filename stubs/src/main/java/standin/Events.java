// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * The host's part for events: the bus that calls {@code @EventHandler} methods by priority.
 *
 * <p>A handler taking event class {@code T} gets every event that is a {@code T}, except, as on a
 * server, events of a subclass that keeps its own handler list (one declaring a static
 * {@code getHandlerList()}, such as PlayerTeleportEvent against PlayerMoveEvent).
 */
public final class Events {

    private static final Logger LOG = Logger.getLogger("standin");

    /** One registered handler. */
    private record Handler(Class<? extends Event> type, Listener listener, Plugin plugin,
            EventPriority priority, boolean ignoreCancelled, EventExecutor executor, String name) {
    }

    /** The handler-list class of each event class seen (see {@link #handlerList}). */
    private static final Map<Class<?>, Class<?>> HANDLER_LISTS = new ConcurrentHashMap<>();

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Registers the {@code @EventHandler} methods (one event parameter) of {@code listener}. */
    public void register(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()
                    || Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                LOG.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new HandlerFailure(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new HandlerFailure(e);
                }
            };
            add(new Handler(params[0].asSubclass(Event.class), listener, plugin, annotation.priority(),
                    annotation.ignoreCancelled(), executor, listener.getClass().getName() + "." + method.getName()));
        }
    }

    /** Registers one executor for events of {@code type}. */
    public void register(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        add(new Handler(type, listener, plugin, priority, ignoreCancelled, executor, listener.getClass().getName()));
    }

    /** Keeps the list in priority order; equal priorities stay in registration order. */
    private synchronized void add(Handler handler) {
        int at = 0;
        while (at < handlers.size() && handlers.get(at).priority().compareTo(handler.priority()) <= 0) at++;
        handlers.add(at, handler);
    }

    /**
     * Calls every handler of the event, LOWEST to MONITOR; {@code ignoreCancelled} handlers are
     * skipped once it is cancelled. A handler that throws is logged and the others still run.
     */
    public <T extends Event> T call(T event) {
        Class<?> list = handlerList(event.getClass());
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event) || handlerList(handler.type()) != list) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!handler.plugin().isEnabled()) continue;
            try {
                handler.executor().execute(handler.listener(), event);
            } catch (Throwable t) {
                Throwable cause = t instanceof HandlerFailure f ? f.getCause() : t;
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin().getName() + " (" + handler.name() + ")", cause);
            }
        }
        return event;
    }

    /** Removes every handler of {@code listener}. */
    public void unregister(Listener listener) {
        handlers.removeIf(h -> h.listener() == listener);
    }

    /** Removes every handler that {@code plugin} registered. */
    public void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** The class whose handler list an event class uses: the nearest one with a static getHandlerList. */
    private static Class<?> handlerList(Class<?> type) {
        return HANDLER_LISTS.computeIfAbsent(type, t -> {
            for (Class<?> c = t; c != null && c != Event.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod("getHandlerList");
                    if (Modifier.isStatic(m.getModifiers())) return c;
                } catch (NoSuchMethodException e) {
                    // not this one
                }
            }
            return Event.class;
        });
    }

    /** Carries a handler's own exception out of the executor. */
    private static final class HandlerFailure extends RuntimeException {
        HandlerFailure(Throwable cause) {
            super(cause);
        }
    }
}
