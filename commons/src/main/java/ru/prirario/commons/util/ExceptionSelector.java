package ru.prirario.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;

import ru.prirario.commons.functions.Throw;

public class ExceptionSelector {

    /**
     * Defaults to Exception in build() when left empty.
     */
    private List<Class<? extends Throwable>> types = new ArrayList<>();
    private Throwable origin = null;
    private Throwable selected = null;
    private List<Throwable> throwableList = new ArrayList<>();

    private ExceptionSelector() {
    }

    public static class Builder {
        /**
         * The builder writes into this one instance. Calls made after build() change the selector
         * already returned.
         */
        ExceptionSelector exceptionSelector = new ExceptionSelector();

        private Builder() {
        }

        /**
         * Анализирует исключение
         *
         * @param origin исключение
         */
        public Builder(Throwable origin) {
            exceptionSelector.origin = origin;
            // The list starts with origin, followed by its causes from outermost to innermost.
            exceptionSelector.throwableList = ExceptionUtils.getThrowableList(origin);
        }

        /**
         * Начальный метод для построителя
         *
         * @param origin исключение для анализа
         */
        public static Builder start(Throwable origin) {
            return new Builder(origin);
        }

        /**
         * Распаковывает исключение
         *
         * @param wrappers исключения-обертки, которые надо удалить
         */
        public Builder unwrap(Class<? extends Throwable>... wrappers) {
            // если нет обертки, то ничего делать не надо
            if (!Arrays.stream(wrappers).anyMatch(clazz -> clazz.isAssignableFrom(exceptionSelector.origin.getClass())))
                return this;

            // если цепочка не цепочка
            if (exceptionSelector.throwableList.size() == 1)
                return this;

            // отсекает обертки, начиная с конца
            for (int i = exceptionSelector.throwableList.size() - 1; i >= 0; i--) {
                // Walks from the end so that removing an entry does not shift entries not yet
                // visited. Every wrapper-typed entry is removed, not only the outer ones.
                Throwable throwable = exceptionSelector.throwableList.get(i);
                for (Class<? extends Throwable> wrapper : wrappers) {
                    if (wrapper.isAssignableFrom(throwable.getClass())) {
                        exceptionSelector.throwableList.remove(i);
                        break;
                    }
                }
            }

            // если по какой-то причине цепочка пустая, то перепрвить исходное исключение
            if (exceptionSelector.throwableList.isEmpty())
                exceptionSelector.throwableList.add(exceptionSelector.origin);

            // переопределяет исходное исключение
            exceptionSelector.origin = exceptionSelector.throwableList.get(0);
            // If origin itself is not a wrapper, the method returned early and wrappers deeper in
            // the chain remain.
            return this;
        }

        /**
         * Набор тех типов исключений, которые надо вытащить из текущего исключения
         *
         * @param clazz вытаскиваемые исключения, порядок устанавливает приоритет поиска
         */
        public Builder setExceptionPoolToFind(Class<? extends Exception>... clazz) {
            // Rejects only a null array, not null elements.
            Validate.notNull(clazz);
            exceptionSelector.types.addAll(Arrays.asList(clazz));
            return this;
        }

        /**
         * Создает объект ExceptionSelector
         */
        public ExceptionSelector build() {
            if (exceptionSelector.types.isEmpty())
                exceptionSelector.types.add(Exception.class);
            // select() stores its match in selected. Its return value is not needed here.
            exceptionSelector.select();
            return exceptionSelector;
        }
    }

    /**
     * Возвращает найденное исключение или пробрасывает первое из цепочки исключений
     *
     * @throws Throwable если исключение не найдено, то бросить первое как {@link Throw.sneaky(exeption)}
     */
    public <T extends Throwable> T getErrorOrRethrow() {
        // Nothing matched, so origin is rethrown. After unwrap this is the first remaining entry,
        // not the exception originally passed in.
        if (this.selected == null)
            throw Throw.sneaky(this.origin);
        if (this.types.size() > 1)
            try {
                return (T) this.selected;
            } catch (ClassCastException e) {
                throw Throw.sneaky(this.origin);
            }
        return (T) this.selected;
    }

    /**
     * Проверяет качество переданных данных для работы в этом классе
     *
     * @throws Exception если все плохо
     */
    public void validateSelection() {
        if (this.selected == null)
            throw Throw.sneaky(this.origin);
    }

    /**
     * Возвращает найденное исключение или исходное
     *
     * @return Throwable
     */
    public Throwable getErrorOrOrigin() {
        if (this.selected == null)
            return this.origin;
        return this.selected;
    }

    /**
     * Возвращает переданное на вход исключение
     *
     * @return Throwable
     */
    public Throwable getOrigin() {
        return this.origin;
    }

    /**
     * Выбирает исключение заданного типа
     */
    private Throwable select() {
        // Chain position wins over type order. The outermost throwable matching any type is
        // chosen, even when a later type comes first in the list.
        for (Throwable throwable: this.throwableList) {
            for (Class<? extends Throwable> classType: this.types) {
                if (classType.isAssignableFrom(throwable.getClass())) {
                    this.selected = throwable;
                    return this.selected;
                }
            }
        }
        return null;
    }
}
