/*
 * Replaces the provider for the damage indicator particle type with one that ignores its arguments
 * and returns null for every spawn.
 */
package com.valnevan.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public class ParticleSuppressor {

    /**
     * Takes the provider-registration event and registers through its registerSpecial; the lambda
     * keeps no state.
     */
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // Returning no particle suppresses the vanilla damage indicator particles
        event.registerSpecial(ParticleTypes.DAMAGE_INDICATOR,
                (SimpleParticleType type,
                 ClientLevel level,
                 double x, double y, double z,
                 double xSpeed, double ySpeed, double zSpeed,
                 RandomSource random) -> null);
    }
}
