// Stand-in for NeoForge: lets mods register particle providers with the particle engine.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.bus.api.Event;

/**
 * Only registerSpecial exists here; NeoForge also registers sprite and sprite-set providers.
 */
public class RegisterParticleProvidersEvent extends Event {
    private final ParticleEngine particleEngine;

    public RegisterParticleProvidersEvent(ParticleEngine particleEngine) {
        this.particleEngine = particleEngine;
    }

    public void registerSpecial(SimpleParticleType type, ParticleProvider provider) {
        particleEngine.register(type, provider);
    }
}
