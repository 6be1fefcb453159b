// Stand-in for FML: the ids of the loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * Ids are added by hand here; FML fills its list itself.
     */
    public void addLoaded(String modId) {
        loaded.add(modId);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
