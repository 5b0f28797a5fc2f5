/*
 * Resolves an enum constant by comparing each constant's toString() with the holder's toString().
 * It returns null for a null holder and throws IllegalArgumentException for an unknown name.
 */
package ru.prirario.commons.util;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public class EnumUtils {

    @Nullable
    public static <T extends Enum<?>> T toEnum(@Nullable Object nameHolder, Class<T> enumClass) {
        // The class is checked before the null check, so a non-enum class throws even when the
        // holder is null.
        if (!enumClass.isEnum()) {
            throw new IllegalArgumentException("Class " + enumClass + " is not Enum");
        }

        if (nameHolder == null) {
            return null;
        }

        String name = nameHolder.toString();
        T[] enumConstants = enumClass.getEnumConstants();
        for (T enumConstant : enumConstants) {
            // Matching uses toString(), not name(), so a constant that overrides toString() is
            // found by that text; the first match in declaration order wins.
            if (enumConstant.toString().equals(name)) {
                return enumConstant;
            }
        }
        throw new IllegalArgumentException(String.format("Can't parse [%s]. Possible values are %s", name, Arrays.asList(enumConstants)));
    }
}
