// Stand-in for Forge's IEventBus: a class's static @SubscribeEvent methods hear the events posted
// that are instances of their parameter type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs static listeners in registration order, with no priorities or cancellation, and post
 * returns nothing; Forge's register also takes an object for its instance methods, and its post
 * reports whether the event was canceled.
 */
public interface IEventBus {
    void register(Class<?> type);

    void post(Event event);

    static IEventBus create() {
        List<Method> listeners = new CopyOnWriteArrayList<>();
        return new IEventBus() {
            @Override
            public void register(Class<?> type) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                        method.setAccessible(true);
                        listeners.add(method);
                    }
                }
            }

            @Override
            public void post(Event event) {
                for (Method listener : listeners) {
                    if (listener.getParameterTypes()[0].isInstance(event)) {
                        try {
                            listener.invoke(null, event);
                        } catch (InvocationTargetException e) {
                            if (e.getCause() instanceof RuntimeException runtime) {
                                throw runtime;
                            }
                            throw new IllegalStateException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        };
    }
}
