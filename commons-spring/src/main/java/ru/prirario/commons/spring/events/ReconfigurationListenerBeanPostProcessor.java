/*
 * Records every method carrying ReconfigurationListener as each bean passes through, before its
 * initialization callbacks run, together with the bean and the names from the annotation. Scanning
 * uses ReflectionUtils.doWithMethods, which also visits inherited methods. Each match is made
 * accessible so that non-public methods can be invoked later by reflection. Entries are only ever
 * added.
 */
package ru.prirario.commons.spring.events;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Собирает методы бинов, помеченные {@link ReconfigurationListener}, для {@link ConfigurationEventDispatcher}.
 */
public class ReconfigurationListenerBeanPostProcessor implements BeanPostProcessor {

    /**
     * Copy-on-write, so a reader iterating the list sees a stable snapshot while later beans are
     * still being added.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        // Scans the bean's runtime class; the second lambda keeps annotated methods and the first
        // records them.
        ReflectionUtils.doWithMethods(bean.getClass(), method -> {
            ReconfigurationListener annotation = method.getAnnotation(ReconfigurationListener.class);
            ReflectionUtils.makeAccessible(method);
            listeners.add(new Listener(annotation.names(), method, bean));
        }, method -> method.isAnnotationPresent(ReconfigurationListener.class));
        return bean;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Listener> getListeners() {
        return listeners;
    }

    /**
     * Метод бина, который надо вызвать при изменении настроек с заявленными именами.
     */
    public static class Listener {
        private final String[] declaredNames;
        private final Method method;
        private final Object object;

        Listener(String[] declaredNames, Method method, Object object) {
            this.declaredNames = declaredNames;
            this.method = method;
            this.object = object;
        }

        public String[] getDeclaredNames() {
            return declaredNames;
        }

        public Method getMethod() {
            return method;
        }

        public Object getObject() {
            return object;
        }
    }
}
