// Stand-in for Minecraft: a registry that knows the id of each registered value.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<T, Identifier> keys = new HashMap<>();

    public void register(Identifier id, T value) {
        keys.put(value, id);
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }
}
