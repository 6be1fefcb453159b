// Stand-in for Minecraft: makes the particle of a type (null shows none).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface ParticleProvider {
    Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed, RandomSource random);
}
