// Stand-in for Minecraft: a particle type without options.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public record SimpleParticleType(Identifier id) {
}
