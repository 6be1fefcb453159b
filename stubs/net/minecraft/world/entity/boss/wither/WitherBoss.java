// Stand-in for Minecraft: the wither, whose boss bar follows its health and name and is seen by every player in its level.
package net.minecraft.world.entity.boss.wither;

import java.util.ArrayList;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    private final ServerBossEvent bossEvent;

    public WitherBoss(EntityType type, Level level, float maxHealth) {
        super(type, level, maxHealth);
        bossEvent = new ServerBossEvent(getName(), BossEvent.BossBarColor.PURPLE);
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) updateBossEvent();
    }

    /** Progress and name follow the wither; the players in its level are its viewers. */
    public void updateBossEvent() {
        bossEvent.setProgress(getHealth() / getMaxHealth());
        bossEvent.setName(getName());
        for (ServerPlayer viewer : new ArrayList<>(bossEvent.getPlayers())) {
            if (viewer.isRemoved() || viewer.level() != level()) bossEvent.removePlayer(viewer);
        }
        // Every player in the level becomes a viewer, unlike Minecraft, which adds players as they
        // start tracking the wither.
        for (Player player : level().players()) {
            if (player instanceof ServerPlayer serverPlayer) bossEvent.addPlayer(serverPlayer);
        }
    }

    @Override
    public void onAddedToLevel() {
        updateBossEvent();
    }

    @Override
    public void discard() {
        super.discard();
        bossEvent.removeAllPlayers();
    }
}
