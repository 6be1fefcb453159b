// Stand-in for Minecraft: a player with its profile and inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level, 20.0f);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** GameHost's swings are fully charged. */
    public float getAttackStrengthScale(float partialTick) {
        // Minecraft derives this from the ticks since the last swing and the attack speed; this
        // stub ignores partialTick.
        return 1.0f;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }
}
