/*
 * Checks that ProxyUtils returns the object behind a Spring AOP proxy, both when looking it up in
 * a context by type and when given the proxy directly. A plain object passes through unchanged.
 */
package ru.prirario.commons.spring;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.support.GenericApplicationContext;

public class ProxyUtilsTest {

    @Test
    public void unwrapsAopProxyBean() {
        Service target = new Service();
        ProxyFactory factory = new ProxyFactory(target);
        // A class-based proxy subclasses Service, so the context can find the bean by that type.
        factory.setProxyTargetClass(true);
        Object proxy = factory.getProxy();

        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.getBeanFactory().registerSingleton("service", proxy);
            context.refresh();
            assertNotSame(target, context.getBean(Service.class));
            assertSame(target, ProxyUtils.unwrapProxy(context, Service.class));
        }
        assertSame(target, ProxyUtils.unwrapProxy(target));
    }

    /**
     * Public, static and non-final so the proxy subclass can extend it.
     */
    public static class Service {
    }
}
