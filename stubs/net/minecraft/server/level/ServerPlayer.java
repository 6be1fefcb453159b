// Stand-in for Minecraft: a player on the server, who keeps the chat lines and payloads it is sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final List<Component> receivedMessages = new ArrayList<>();
    /** What its connection was sent (only the local player's client receives it). */
    public final List<CustomPacketPayload> sentPayloads = new ArrayList<>();

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }
}
