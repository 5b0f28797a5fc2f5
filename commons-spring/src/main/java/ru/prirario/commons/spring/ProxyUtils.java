/*
 * Unwraps a Spring AOP proxy to its target object. The object is either passed in directly or
 * looked up by type in an application context; objects that are not proxies are returned
 * unchanged.
 */
package ru.prirario.commons.spring;

import org.jetbrains.annotations.Nullable;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;

public class ProxyUtils {

    private ProxyUtils(){}

    @SuppressWarnings("unchecked")
    public static <T> T unwrapProxy(@Nullable Object bean) {
        try {
            // Both checks must pass; a proxy that is not Advised is returned as the proxy itself.
            if (AopUtils.isAopProxy(bean) && bean instanceof Advised) {
                Advised advised = (Advised) bean;
                bean = advised.getTargetSource().getTarget();
            }
            return (T)bean;
        } catch(Exception ex) {
            // Any failure while getting the target, checked or not, is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    public static <T> T unwrapProxy(ApplicationContext context, Class<T> clazz) {
        return unwrapProxy(context.getBean(clazz));
    }
}
