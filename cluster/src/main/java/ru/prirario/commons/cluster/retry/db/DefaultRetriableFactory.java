/*
 * Builds a Retriable by loading the named class and calling its no-argument constructor; the cast
 * throws if the instance is not a Retriable.
 */
package ru.prirario.commons.cluster.retry.db;

class DefaultRetriableFactory implements RetriableFactory<Object> {
    @Override
    public Retriable<Object> create(String className) throws Exception {
        return Retriable.class.cast(Class.forName(className).newInstance());
    }
}
