// Stand-in for Minecraft: a server boss bar; the local player's client receives a copy while it is a visible viewer.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color) {
        super(UUID.randomUUID(), name, color);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) send(player);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && Minecraft.getInstance().player == player) {
            Minecraft.getInstance().gui.getBossOverlay().remove(getId());
        }
    }

    public void removeAllPlayers() {
        new ArrayList<>(players).forEach(this::removePlayer);
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Viewers are resent even on an unchanged value; Minecraft's setters send only on change.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        players.forEach(this::send);
    }

    public void setName(Component name) {
        this.name = name;
        players.forEach(this::send);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        players.forEach(this::send);
    }

    /**
     * Only the local player's overlay changes; Minecraft sends each viewer a boss bar packet.
     */
    private void send(ServerPlayer player) {
        if (Minecraft.getInstance().player != player) return;
        if (visible) {
            Minecraft.getInstance().gui.getBossOverlay().update(this);
        } else {
            Minecraft.getInstance().gui.getBossOverlay().remove(getId());
        }
    }
}
