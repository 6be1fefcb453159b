// Stand-in for NeoForge: the ids of the vanilla GUI layers.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

public class VanillaGuiLayers {
    public static final Identifier BOSS_OVERLAY = Identifier.fromNamespaceAndPath("minecraft", "boss_overlay");
}
