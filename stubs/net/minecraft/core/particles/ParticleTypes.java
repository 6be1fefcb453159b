// Stand-in for Minecraft: the particle types the mod names.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public class ParticleTypes {
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType(Identifier.parse("minecraft:damage_indicator"));
}
