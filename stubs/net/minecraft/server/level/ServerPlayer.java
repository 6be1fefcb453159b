// Stand-in for Minecraft: a player on the server, who keeps the chat lines it is sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final List<Component> receivedMessages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }
}
