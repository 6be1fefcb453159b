// Stand-in for Minecraft: the client's level; in single player it shows the entities of the player's server level.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(String dimension, List<Entity> entities) {
        super(dimension, entities);
    }

    /** The client's view of a server level. */
    public ClientLevel(Level shown) {
        this(shown.dimension(), shown.getAllEntities());
    }

    @Override
    public boolean isClientSide() {
        return true;
    }
}
