// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * The event bus: handlers run in the order they were registered, once per registration, for
 * events of their type that use the same handler list.
 */
public class PluginManager {
    private record Handler(Listener listener, Method method, Class<?> eventType, Plugin plugin) {}

    private final List<Handler> handlers = new ArrayList<>();

    /** Registers each @EventHandler method of the listener for events of its parameter type. */
    public void registerEvents(Listener listener, Plugin plugin) {
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, m, m.getParameterTypes()[0], plugin));
            }
        }
    }

    /** Passes the event to every handler of its type; a handler's failure is logged and skipped. */
    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.eventType.isInstance(event) || handlerList(h.eventType) != handlerList(event.getClass())) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().severe("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The event type whose handler list a type uses: as on the server, a hit by an entity and a
     * player's death share their parent's list, and every other event type has its own.
     */
    private static Class<?> handlerList(Class<?> type) {
        return type == EntityDamageByEntityEvent.class || type == PlayerDeathEvent.class ? type.getSuperclass() : type;
    }
}
