/*
 * Static argument checks that throw IllegalArgumentException with a message when they fail.
 */
package ru.prirario.commons.util;

/**
 * Проверки аргументов, бросающие {@link IllegalArgumentException}.
 */
public class Assert {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private Assert() {}

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isInstanceOf(Class<?> type, Object obj) {
        if (!type.isInstance(obj)) {
            // A null obj fails isInstance and is reported as class "null" instead of causing a
            // NullPointerException.
            throw new IllegalArgumentException("Object of class [" + (obj == null ? "null" : obj.getClass().getName())
                    + "] must be an instance of " + type.getName());
        }
    }
}
