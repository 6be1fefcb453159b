// Stand-in for Minecraft: a dimension of the server.
package net.minecraft.server.level;

import java.util.ArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, String dimension) {
        super(dimension, new ArrayList<>());
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }
}
