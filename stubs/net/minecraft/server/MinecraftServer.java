// Stand-in for Minecraft: the integrated server with the overworld and the nether; a tick ticks entities, then posts ServerTickEvent.Post.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private int tickCount;

    /**
     * No end dimension here, unlike Minecraft.
     */
    public MinecraftServer() {
        levels.put("overworld", new ServerLevel(this, "overworld"));
        levels.put("the_nether", new ServerLevel(this, "the_nether"));
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(String dimension) {
        return levels.get(dimension);
    }

    /**
     * Only the Post event is posted; NeoForge posts ServerTickEvent.Pre first too.
     */
    public void tickServer() {
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }
}
