// Stand-in for Minecraft: the client, with its local player, level, GUI parts, window, camera, sounds and particles.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Player player;
    public ClientLevel level;
    public Entity crosshairPickEntity;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window(1920, 1080, 3);
    private final SoundManager soundManager = new SoundManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Always the local player here; Minecraft returns its separate camera entity, which differs
     * while spectating another entity.
     */
    public Entity getCameraEntity() {
        return player;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
