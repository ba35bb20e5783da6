// Stand-in for RxBus (com.threshold:rxbus2), written for this project from the app's calls; it is not the library's
// code. register(object) subscribes the object's @RxSubscribe methods (private and inherited ones too); post(event)
// calls, on the posting thread, each of them whose parameter type takes the event; unregister(object) stops that.
package com.threshold.rxbus2;

import com.threshold.rxbus2.annotation.RxSubscribe;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RxBus {
    private static final RxBus INSTANCE = new RxBus();

    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void register(Object target) {
        unregister(target);
        // The app's own classes carry the annotation; the framework and support classes above them do not.
        for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android.")
                && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(RxSubscribe.class) && method.getParameterTypes().length == 1) {
                    method.setAccessible(true);
                    subscribers.add(new Subscriber(target, method));
                }
            }
        }
    }

    public void unregister(Object target) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.target == target) subscribers.remove(subscriber);
        }
    }

    public void post(Object event) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.type.isInstance(event)) subscriber.deliver(event);
        }
    }

    private static class Subscriber {
        final Object target;
        final Method method;
        final Class<?> type;

        Subscriber(Object target, Method method) {
            this.target = target;
            this.method = method;
            Class<?> parameter = method.getParameterTypes()[0];
            // A primitive parameter (a Kotlin Int) takes the boxed event: an element of a new primitive array
            // comes back boxed, which gives the wrapper class.
            type = parameter.isPrimitive() ? Array.get(Array.newInstance(parameter, 1), 0).getClass() : parameter;
        }

        void deliver(Object event) {
            try {
                method.invoke(target, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
