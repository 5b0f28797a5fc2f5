/*
 * Checks that the placeholder configurer chooses the node-specific property "x.for.node.<node>"
 * over the plain "x" when it can read a node name from a classpath resource. resolveX builds a
 * fresh context on each call, holding the configurer and a StringBuilder bean whose constructor
 * argument "${x}" is resolved at refresh. The bean's text therefore shows which value won.
 * According to the class comment the default resource holds "node1", and the resource
 * "other.node.name" is expected to name node2.
 */
package ru.prirario.commons.spring.configs;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The test classpath holds cluster.node.name with "node1".
 */
public class NodeAwarePropertyPlaceholderConfigurerTest {

    @Test
    public void resolvesNodeSpecificValueWhenNodeNameIsOnClasspath() {
        assertEquals("node value", resolveX(null));
        assertEquals("other node value", resolveX("other.node.name"));
    }

    @Test
    public void resolvesPlainValueWithoutNodeName() {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // A URLClassLoader with no URLs and a null parent sees only bootstrap classes, so no
        // node-name resource can be found through the thread's context loader and the plain value
        // must win. The finally block restores the loader so later tests are unaffected.
        thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
        try {
            assertEquals("plain value", resolveX(null));
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    private static String resolveX(String nodeNameResource) {
        Properties properties = new Properties();
        properties.setProperty("x", "plain value");
        properties.setProperty("x.for.node.node1", "node value");
        properties.setProperty("x.for.node.node2", "other node value");
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            // The context loads bean classes through the test class loader, so the beans can still
            // be created when only the thread's context loader is swapped.
            context.setClassLoader(NodeAwarePropertyPlaceholderConfigurerTest.class.getClassLoader());
            BeanDefinitionBuilder placeholders = BeanDefinitionBuilder
                    .genericBeanDefinition(NodeAwarePropertyPlaceholderConfigurer.class)
                    .addPropertyValue("properties", properties);
            // With null, no resource name is set and the configurer keeps its default, which
            // according to the class comment holds node1.
            if (nodeNameResource != null) {
                placeholders.addPropertyValue("nodeNameClassPathResourceName", nodeNameResource);
            }
            context.registerBeanDefinition("placeholders", placeholders.getBeanDefinition());
            // StringBuilder serves as a holder: its String constructor receives the resolved
            // placeholder, and toString returns it.
            context.registerBeanDefinition("holder", BeanDefinitionBuilder.genericBeanDefinition(StringBuilder.class)
                    .addConstructorArgValue("${x}").getBeanDefinition());
            context.refresh();
            return context.getBean(StringBuilder.class).toString();
        }
    }
}
