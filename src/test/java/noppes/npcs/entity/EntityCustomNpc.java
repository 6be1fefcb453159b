/*
 * Creates a monster with a given max health that carries a server boss event and a display object.
 * The constructor hides the event and stores the bossbar integer, which getBossbar returns
 * unchanged.
 */
package noppes.npcs.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Test data standing for a CustomNPCs NPC: a hidden boss event and a display whose bossbar setting decides. */
public class EntityCustomNpc extends Monster {
    public final ServerBossEvent bossInfo = new ServerBossEvent(Component.literal("NPC"), BossEvent.BossBarColor.RED);
    public final DataDisplay display;

    public EntityCustomNpc(EntityType type, Level level, float maxHealth, int bossbar) {
        super(type, level, maxHealth);
        display = new DataDisplay(bossbar);
        // The event begins invisible, and nothing in this class makes it visible again.
        bossInfo.setVisible(false);
    }

    public static class DataDisplay {
        private final int bossbar;

        DataDisplay(int bossbar) {
            this.bossbar = bossbar;
        }

        public int getBossbar() {
            return bossbar;
        }
    }
}
