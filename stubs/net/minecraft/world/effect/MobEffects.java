// Stand-in for Minecraft: the effects the mod checks.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect BLINDNESS = new MobEffect();
}
