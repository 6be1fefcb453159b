// Stand-in for Minecraft: a boss bar's id, name, progress and colour.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    private final UUID id;
    protected Component name;
    protected float progress = 1.0f;
    protected final BossBarColor color;

    protected BossEvent(UUID id, Component name, BossBarColor color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }

    public BossBarColor getColor() {
        return color;
    }
}
