/*
 * Turns a stored class name into a Retriable by loading the class and asking the Spring context
 * for its bean of that type. A missing class or bean surfaces as the thrown exception.
 */
package ru.prirario.commons.cluster.retry.db;

import java.util.Objects;

import org.springframework.context.ApplicationContext;

class SpringRetriableFactory implements RetriableFactory<Object> {

    private final ApplicationContext applicationContext;

    public SpringRetriableFactory(ApplicationContext applicationContext) {
        this.applicationContext = Objects.requireNonNull(applicationContext, "applicationContext");
    }

    @Override
    public Retriable<Object> create(String className) throws Exception {
        Class<Retriable<Object>> clazz = (Class<Retriable<Object>>) Class.forName(className);

        // Lookup by type, so the context must hold exactly one bean of that class.
        return applicationContext.getBean(clazz);
    }
}
