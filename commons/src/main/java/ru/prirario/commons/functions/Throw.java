package ru.prirario.commons.functions;

public interface Throw {
    /**
     * T is inferred as RuntimeException, and the erased cast rethrows t unchanged. It never
     * returns.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw ( T ) t;  // обходим проверку компилятора на checked-исключения
    }
}
