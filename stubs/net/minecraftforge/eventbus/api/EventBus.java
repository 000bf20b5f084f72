// Host stand-in (not shipped with the mod): the working event bus behind every IEventBus.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled,
            Consumer<Event> target, Set<Class<?>> refused) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> start = statics ? (Class<?>) target : target.getClass();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = start; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics)
                    continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                    throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + m);
                if (!seen.add(m.getName() + params[0].getName()))
                    continue; // overridden in a subclass already registered
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                listeners.add(new Listener(params[0], sub.priority(), sub.receiveCanceled(),
                        event -> invoke(m, receiver, event), null));
            }
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re)
                throw re;
            if (cause instanceof Error err)
                throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The event type of a lambda or method reference cannot be read by reflection with the JDK alone
     * (javac erases it into a hidden class), so such a consumer is offered every event and an event it
     * refuses with a ClassCastException at its own entry cast is treated as not meant for it
     * (remembered per event class, so each refusal is thrown once).
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        listeners.add(new Listener(Event.class, EventPriority.NORMAL, false, (Consumer<Event>) consumer,
                ConcurrentHashMap.newKeySet()));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> ordered = new ArrayList<>();
        for (EventPriority priority : EventPriority.values())
            for (Listener l : listeners)
                if (l.priority() == priority && l.type().isInstance(event))
                    ordered.add(l);
        for (Listener l : ordered) {
            if (event.isCanceled() && !l.receiveCanceled())
                continue;
            if (l.refused() == null) { // type known from a @SubscribeEvent parameter
                l.target().accept(event);
                continue;
            }
            if (l.refused().contains(event.getClass()))
                continue;
            try {
                l.target().accept(event);
            } catch (ClassCastException e) {
                if (!refusedAtEntry(e, l.target()))
                    throw e;
                l.refused().add(event.getClass());
            }
        }
        return event.isCanceled();
    }

    /** True when the cast failed in the consumer's own accept, before any of its body ran. */
    private static boolean refusedAtEntry(ClassCastException e, Object consumer) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0)
            return false;
        String bus = EventBus.class.getName();
        // A lambda's hidden class leaves no frame, so the bus itself is on top;
        // an ordinary Consumer class shows its bridge accept on top of the bus.
        if (trace[0].getClassName().equals(bus))
            return true;
        return trace.length > 1 && trace[0].getClassName().equals(consumer.getClass().getName())
                && trace[0].getMethodName().equals("accept") && trace[1].getClassName().equals(bus);
    }
}
