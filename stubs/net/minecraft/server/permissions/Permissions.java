// Stand-in for Minecraft: the permission levels the mod asks for.
package net.minecraft.server.permissions;

public class Permissions {
    public static final int COMMANDS_GAMEMASTER = 2;
}
