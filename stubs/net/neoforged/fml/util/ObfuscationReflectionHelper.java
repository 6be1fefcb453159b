// Stand-in for FML: finds a private field by name, throwing when there is none.
package net.neoforged.fml.util;

import java.lang.reflect.Field;

public class ObfuscationReflectionHelper {
    public static Field findField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // FML throws its own UnableToFindFieldException here.
            throw new IllegalArgumentException("Unable to locate field " + name + " on " + type.getName(), e);
        }
    }
}
