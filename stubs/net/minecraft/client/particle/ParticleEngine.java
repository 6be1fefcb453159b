// Stand-in for Minecraft: spawns particles through the provider registered for their type.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<SimpleParticleType, ParticleProvider> providers = new HashMap<>();
    private final RandomSource random = new RandomSource() {
    };

    public ParticleEngine() {
        providers.put(ParticleTypes.DAMAGE_INDICATOR, (type, level, x, y, z, xs, ys, zs, random) -> new Particle(level, x, y, z));
    }

    public void register(SimpleParticleType type, ParticleProvider provider) {
        providers.put(type, provider);
    }

    /**
     * The particle is only returned; Minecraft's engine also adds it to be ticked and drawn.
     */
    public Particle createParticle(SimpleParticleType type, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider provider = providers.get(type);
        return provider == null ? null
                : provider.createParticle(type, Minecraft.getInstance().level, x, y, z, xSpeed, ySpeed, zSpeed, random);
    }
}
