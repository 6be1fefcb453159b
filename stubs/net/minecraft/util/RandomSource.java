// Stand-in for Minecraft: a source of randomness handed to particle providers.
package net.minecraft.util;

public interface RandomSource {
}
