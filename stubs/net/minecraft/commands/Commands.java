// Stand-in for Minecraft: command node helpers.
package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Predicate;

import net.minecraft.server.permissions.PermissionCheck;

public class Commands {
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static Predicate<CommandSourceStack> hasPermission(PermissionCheck check) {
        return source -> check.check(source.permissionLevel);
    }
}
