// Stand-in for Minecraft: a player running a command, with its permission level (4 for an op, else 0).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * allowLogging is ignored; Minecraft also relays logged successes to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (player != null) player.sendSystemMessage(message.get());
    }
}
