/*
 * Converts objects to and from JSON bytes with one Jackson mapper set up once in the constructor.
 * Unknown properties are ignored on read and null fields are left out on write. Kotlin and Java
 * time support are added only when their module classes can be loaded. Checked IO failures are
 * rethrown as UncheckedIOException.
 */
package ru.prirario.commons.cluster;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Serializer {

    private static final Logger logger = LoggerFactory.getLogger(Serializer.class);

    private final ObjectMapper mapper = new ObjectMapper();

    public Serializer() {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Looked up by name through reflection, so neither module library has to be on the
        // classpath.
        registerModuleIfExist("com.fasterxml.jackson.module.kotlin.KotlinModule");
        registerModuleIfExist("com.fasterxml.jackson.datatype.jsr310.JavaTimeModule");
    }

    private void registerModuleIfExist(String className) {
        try {
            // Needs a public no-argument constructor; any failure, including a class that is not a
            // Module at the cast, goes to the catch.
            Constructor<?> constructor = Class.forName(className).getConstructor();
            mapper.registerModule((Module) constructor.newInstance());
        } catch (Exception e) { // модуль отсутствует или не создаётся — работаем без него
            logger.debug("Unable to register {} because of {}", className, e.toString());
        }
    }

    public <T> T deserialize(byte[] bytes, Class<T> clazz) {
        try {
            return mapper.readValue(bytes, clazz);
        } catch (IOException e) {
            // Malformed JSON or a type mismatch ends up here, wrapped so that callers need no
            // throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public byte[] serialize(Object o) {
        try {
            return mapper.writeValueAsBytes(o);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
