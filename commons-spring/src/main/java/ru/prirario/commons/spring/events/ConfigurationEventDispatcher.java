/*
 * Routes each ConfigurationChangedEvent to the listeners held by the autowired post-processor. For
 * every listener, the changed option names are filtered against its declared names. Its method is
 * then invoked reflectively on its object with only the matching names. Listeners with no match
 * are skipped, and invocation failures are logged rather than rethrown, so one failing listener
 * does not stop the rest.
 */
package ru.prirario.commons.spring.events;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

public class ConfigurationEventDispatcher implements ApplicationListener<ConfigurationChangedEvent> {

    public static final Logger logger = LoggerFactory.getLogger(ConfigurationEventDispatcher.class);

    @Autowired
    private ReconfigurationListenerBeanPostProcessor reconfigurationListenerBeanPostProcessor;

    @Override
    public void onApplicationEvent(ConfigurationChangedEvent configurationChangedEvent) {
        for (ReconfigurationListenerBeanPostProcessor.Listener listener : reconfigurationListenerBeanPostProcessor.getListeners()) {
            // A fresh list per listener, so each listener receives only names it declared.
            List<String> effectivelyChangedParams = new LinkedList<>();
            for (String changedParam : configurationChangedEvent.getParams()) {
                if (matches(listener.getDeclaredNames(), changedParam)) {
                    effectivelyChangedParams.add(changedParam);
                }
            }
            if (!effectivelyChangedParams.isEmpty()) {
                invokeAnnotatedMethod(listener.getMethod(), effectivelyChangedParams, listener.getObject());
            }
        }
    }

    /**
     * A declared name ending in * matches by the text before its first *. For example, "db.*"
     * matches "db.url" but not "cache.size", and the default "*" gives an empty prefix that
     * matches every name. Other names must match exactly.
     */
    private boolean matches(String[] declaredNames, String changedParam) {
        for (String declaredName : declaredNames) {
            if (declaredName.endsWith("*")) {
                if (changedParam.startsWith(StringUtils.substringBefore(declaredName, "*"))) {
                    return true;
                }
            } else if (declaredName.equals(changedParam)) {
                return true;
            }
        }

        return false;
    }

    private void invokeAnnotatedMethod(Method method, List<String> effectivelyChangedParams, Object bean) {
        try {
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == 1) {
                if (parameterTypes[0].isArray()) {
                    // The array is wrapped in Object[] so invoke passes it as one argument instead
                    // of spreading it as varargs.
                    method.invoke(bean, new Object[]{effectivelyChangedParams.toArray(new String[effectivelyChangedParams.size()])});
                } else {
                    // Any other single parameter type receives the List itself.
                    method.invoke(bean, effectivelyChangedParams);
                }
            } else if (parameterTypes.length == 0){
                method.invoke(bean);
            } else {
                logger.debug("Illegal signature for method, annotated with @{}, should have 1 argument of type List<String> or no args.", ReconfigurationListener.class.getSimpleName());
            }
        } catch (Exception e) {
            // Because the exception is the last array element, SLF4J logs it as the throwable, not
            // as a placeholder value.
            logger.error("Failed to invoke method of bean {} annotated by @{}", new Object[]{bean, ReconfigurationListener.class.getSimpleName(), e});
        }
    }
}
