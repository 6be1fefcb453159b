// Stand-in for Minecraft: a named-tag map, as kept in an entity's persistent data.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void putLong(String key, long value) {
        tags.put(key, value);
    }

    public Optional<Long> getLong(String key) {
        return tags.get(key) instanceof Long value ? Optional.of(value) : Optional.empty();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void merge(CompoundTag other) {
        tags.putAll(other.tags);
    }
}
