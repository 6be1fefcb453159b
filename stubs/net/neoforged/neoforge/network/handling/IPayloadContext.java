// Stand-in for NeoForge: what a payload handler knows of its delivery.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player. */
    Player player();
}
