// Stand-in for Forge's EventBus (net.minecraftforge.eventbus): dispatch by event type (and supertypes), priority, cancellation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {

    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled,
                            long order, Consumer<Event> call) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byType = new ConcurrentHashMap<>();
    private final Set<Object> registered = ConcurrentHashMap.newKeySet();
    private long counter;

    @Override
    public void register(Object target) {
        // As Forge does: registering the same object or class again does nothing.
        if (!registered.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
            SubscribeEvent sub = findAnnotation(cls, m);
            if (sub == null) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but requires "
                        + params.length + " arguments. Event handler methods must require a single argument of type Event.");
            }
            m.setAccessible(true);
            Object instance = isClass ? null : target;
            add(target, params[0], sub.priority(), sub.receiveCanceled(), e -> invoke(m, instance, e));
        }
    }

    private static SubscribeEvent findAnnotation(Class<?> cls, Method m) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                SubscribeEvent s = c.getDeclaredMethod(m.getName(), m.getParameterTypes()).getAnnotation(SubscribeEvent.class);
                if (s != null) return s;
            } catch (NoSuchMethodException ignored) {
                // not declared at this level
            }
        }
        return m.getAnnotation(SubscribeEvent.class);
    }

    private static void invoke(Method m, Object instance, Event e) {
        try {
            m.invoke(instance, e);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        Class<?> type = resolveType(consumer);
        if (type != Event.class) {
            add(consumer, type, priority, false, e -> ((Consumer<Event>) consumer).accept(e));
            return;
        }
        // A lambda's event type is not visible by reflection: it is offered every event, and the
        // cast failing inside the lambda's own accept() means "not my type".
        String lambdaClass = consumer.getClass().getName();
        // Forge works out a lambda's event type from its generic signature and subscribes it to
        // that type only; this stub calls such a listener for every posted event, at its priority.
        add(consumer, Event.class, priority, false, e -> {
            try {
                ((Consumer<Event>) consumer).accept(e);
            } catch (ClassCastException cce) {
                StackTraceElement[] st = cce.getStackTrace();
                // The lambda's own frame is hidden from stack traces, so the failed cast shows up
                // either there or right here, in the call below it.
                if (st.length > 0 && (st[0].getClassName().equals(lambdaClass)
                        || st[0].getClassName().equals(EventBus.class.getName()))) return;
                throw cce;
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                              Consumer<T> consumer) {
        add(consumer, eventType, priority, receiveCancelled, e -> ((Consumer<Event>) consumer).accept(e));
    }

    private static Class<?> resolveType(Consumer<?> consumer) {
        for (Method m : consumer.getClass().getMethods()) {
            if (m.getName().equals("accept") && !m.isBridge() && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                return m.getParameterTypes()[0];
            }
        }
        return Event.class;
    }

    private synchronized void add(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled,
                                  Consumer<Event> call) {
        listeners.add(new Listener(owner, type, priority, receiveCanceled, counter++, call));
        byType.clear();
    }

    @Override
    public synchronized void unregister(Object object) {
        listeners.removeIf(l -> l.owner() == object);
        registered.remove(object);
        byType.clear();
    }

    private List<Listener> listenersFor(Class<?> eventClass) {
        return byType.computeIfAbsent(eventClass, c -> {
            List<Listener> out = new ArrayList<>();
            for (Listener l : listeners) {
                if (l.type().isAssignableFrom(c)) out.add(l);
            }
            out.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
            return out;
        });
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listenersFor(event.getClass())) {
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            event.setPhase(l.priority());
            l.call().accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }
}
