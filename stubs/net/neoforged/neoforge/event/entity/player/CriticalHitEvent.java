// Stand-in for NeoForge: posted on the server with vanilla's critical-hit verdict for a player's attack.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final boolean criticalHit;

    /**
     * Target is ignored; verdict cannot be changed.
     */
    public CriticalHitEvent(Player player, Entity target, boolean vanillaCritical) {
        super(player);
        this.criticalHit = vanillaCritical;
    }

    public boolean isCriticalHit() {
        return criticalHit;
    }
}
