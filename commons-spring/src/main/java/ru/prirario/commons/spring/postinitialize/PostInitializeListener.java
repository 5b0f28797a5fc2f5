/*
 * On a refresh of its own context, finds methods annotated with PostInitialize on singleton beans,
 * sorts them by order and invokes each with no arguments. Methods are found on the target class
 * behind any AOP proxy but invoked on the bean object itself, so proxy behaviour applies to the
 * call. An exception from one method propagates out of the listener, and the remaining methods do
 * not run. Every matching refresh runs the whole set again.
 */
package ru.prirario.commons.spring.postinitialize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ReflectionUtils;

/**
 * После обновления контекста вызывает методы бинов, помеченные {@link PostInitialize}, в порядке {@link PostInitialize#order()}.
 */
public class PostInitializeListener implements ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(PostInitializeListener.class);

    /**
     * Set by Spring through ApplicationContextAware, before refresh events arrive.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refresh events from other contexts are ignored, such as a child context whose events
        // also reach parent listeners, so methods run only for this context.
        if (event.getApplicationContext() != applicationContext) {
            return;
        }
        List<PostInitializeMethod> methods = new ArrayList<>();
        // The two false flags limit the lookup to singletons without forcing lazy-init beans or
        // FactoryBean products into creation.
        applicationContext.getBeansOfType(Object.class, false, false).values().forEach(bean ->
                ReflectionUtils.doWithMethods(AopUtils.getTargetClass(bean),
                        method -> methods.add(new PostInitializeMethod(bean, method)),
                        method -> method.isAnnotationPresent(PostInitialize.class)));
        // List.sort is stable, so methods with equal order keep the order in which they were
        // found.
        methods.sort(Comparator.comparingInt(m -> m.order));
        for (PostInitializeMethod method : methods) {
            logger.debug("Invoking @PostInitialize method {}", method.method);
            // Maps the method found on the target class to the matching one on the bean's runtime
            // class, which may be a proxy.
            Method invocable = AopUtils.selectInvocableMethod(method.method, method.bean.getClass());
            ReflectionUtils.makeAccessible(invocable);
            ReflectionUtils.invokeMethod(invocable, method.bean);
        }
    }

    private static class PostInitializeMethod {
        private final Object bean;
        private final Method method;
        private final int order;

        PostInitializeMethod(Object bean, Method method) {
            this.bean = bean;
            this.method = method;
            // Order is read once here so sorting does not re-read the annotation.
            this.order = method.getAnnotation(PostInitialize.class).order();
        }
    }
}
