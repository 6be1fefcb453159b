// Stand-in for Minecraft: an entity type with its id, category, size and base armour.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class EntityType {
    public static final EntityType PLAYER = new EntityType(Identifier.parse("minecraft:player"), MobCategory.MISC, 0.6f, 1.8f, 1.62f, 0);
    public static final EntityType ITEM = new EntityType(Identifier.parse("minecraft:item"), MobCategory.MISC, 0.25f, 0.25f, 0.2125f, 0);

    private final Identifier id;
    private final MobCategory category;
    final float width;
    final float height;
    final float eyeHeight;
    final int armor;

    public EntityType(Identifier id, MobCategory category, float width, float height, float eyeHeight, int armor) {
        this.id = id;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.armor = armor;
        // Registers itself on construction, unlike Minecraft, where registration is a separate
        // call.
        BuiltInRegistries.ENTITY_TYPE.register(id, this);
    }

    public MobCategory getCategory() {
        return category;
    }

    /** The name shown for the type: English for vanilla ids, the untranslated key for others. */
    String getDescription() {
        // Minecraft returns a translatable component; this builds English only for minecraft ids.
        if (!id.namespace().equals("minecraft")) {
            return "entity." + id.namespace() + "." + id.path();
        }
        StringBuilder name = new StringBuilder();
        for (String word : id.path().split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
