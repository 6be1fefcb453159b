/*
 * Registers a game-master-only "solsdi debug" command tree. The bare "debug" node cycles a
 * per-player debug mode through three states and sends the new mode to that player in a
 * DebugModePacket. The "debug death" child alternates between two made-up boss-death rankings and
 * sends one to the player as a BossDeathSummaryPacket. Per-player state lives in two static
 * UUID-keyed maps, which getDebugMode reads and clearPlayer empties. The separate clientDebugMode
 * field is touched only through its getter and setter.
 */
package com.valnevan.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.valnevan.network.BossDeathSummaryPacket;
import com.valnevan.network.DamageIndicatorNetwork;
import com.valnevan.network.DebugModePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;

public class SolsDICommand {

    /**
     * These three values are the states the debug cycle steps through, and the int carried by
     * DebugModePacket.
     */
    public static final int DEBUG_OFF = 0;
    public static final int DEBUG_IN_TOP5 = 1;
    public static final int DEBUG_NOT_IN_TOP5 = 2;

    /**
     * A missing entry reads as DEBUG_OFF, so removing a player's entry resets them to off.
     */
    private static final Map<UUID, Integer> playerDebugModes = new HashMap<>();
    /**
     * Holds the death-preview variant shown last, where true means in top 5. An absent entry
     * defaults to true, so a player's first "debug death" call shows the not-in-top-5 variant.
     */
    private static final Map<UUID, Boolean> playerDeathAnimToggle = new HashMap<>();
    /**
     * Neither command handler reads or writes this field; only the accessor pair below does.
     */
    private static int clientDebugMode = DEBUG_OFF;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the "debug" node, so it also guards the "death" child,
        // because Brigadier tests requirements on every node along the parsed path.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("solsdi")
                .then(Commands.literal("debug")
                        .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                        .then(Commands.literal("death")
                                .executes(ctx -> {
                                    // getPlayerOrException throws a command exception when the
                                    // source is not a player, such as the console, so no packet is
                                    // built in that case.
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String playerName = player.getGameProfile().name();

                                    // Toggle between "in top 5" and "not in top 5" each /death call
                                    boolean nextInTop5 = !playerDeathAnimToggle.getOrDefault(player.getUUID(), true);
                                    playerDeathAnimToggle.put(player.getUUID(), nextInTop5);

                                    List<BossDeathSummaryPacket.RankedPlayer> fakeRanks = new ArrayList<>();
                                    int viewerRank;
                                    float viewerDamage;

                                    // In the top-5 variant the viewer's own name holds rank 1 with
                                    // 30000. Otherwise five placeholder names fill the list, and
                                    // the viewer is reported separately as rank 8 with 2000,
                                    // outside the list.
                                    if (nextInTop5) {
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer(playerName, 30000f, 1));
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_2", 20000f, 2));
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_3", 15000f, 3));
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_4", 10000f, 4));
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_5", 5000f, 5));
                                        viewerRank = 1;
                                        viewerDamage = 30000f;
                                    } else {
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_1", 25000f, 1));
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_2", 20000f, 2));
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_3", 15000f, 3));
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_4", 10000f, 4));
                                        fakeRanks.add(new BossDeathSummaryPacket.RankedPlayer("Player_5", 8000f, 5));
                                        viewerRank = 8;
                                        viewerDamage = 2000f;
                                    }

                                    // Sums only the listed entries: 30000+20000+15000+10000+5000 =
                                    // 85000 for the top-5 variant, and 78000 for the other. The
                                    // viewer's 2000 in the second variant is not included, since
                                    // it is not in the list.
                                    float totalFakeDamage = 0f;
                                    for (BossDeathSummaryPacket.RankedPlayer rp : fakeRanks) {
                                        totalFakeDamage += rp.damage();
                                    }

                                    BossDeathSummaryPacket packet = new BossDeathSummaryPacket(
                                        "Ancient Dragon Lord", 0, 100000f, totalFakeDamage,
                                        fakeRanks, viewerRank, viewerDamage);
                                    DamageIndicatorNetwork.sendToPlayer(player, packet);

                                    String variant = nextInTop5 ? "IN TOP 5 (you are #1)" : "NOT IN TOP 5 (you are #8)";
                                    ctx.getSource().sendSuccess(
                                        () -> Component.literal("[SolsDI] Death animation preview: " + variant)
                                            .withStyle(ChatFormatting.GOLD), false);
                                    // Returning 1 tells Brigadier the command succeeded once.
                                    return 1;
                                }))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // The cycle runs OFF to IN_TOP5 to NOT_IN_TOP5 and back to OFF. The
                            // default branch also sends any unexpected stored value back to OFF.
                            int current = playerDebugModes.getOrDefault(player.getUUID(), DEBUG_OFF);
                            int next = switch (current) {
                                case DEBUG_OFF -> DEBUG_IN_TOP5;
                                case DEBUG_IN_TOP5 -> DEBUG_NOT_IN_TOP5;
                                default -> DEBUG_OFF;
                            };
                            playerDebugModes.put(player.getUUID(), next);
                            // Only the executing player receives the new mode; the stored value
                            // and the sent value are always the same.
                            DamageIndicatorNetwork.sendToPlayer(player, new DebugModePacket(next));

                            String msg = switch (next) {
                                case DEBUG_IN_TOP5 -> "Debug: IN TOP 5 (you are #1 with 4 fake players)";
                                case DEBUG_NOT_IN_TOP5 -> "Debug: NOT IN TOP 5 (5 fake players above, you at #8)";
                                default -> "Debug mode OFF";
                            };
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("[SolsDI] " + msg)
                                    .withStyle(ChatFormatting.GOLD), false);
                            return 1;
                        })
                );

        dispatcher.register(root);
    }

    public static int getDebugMode(UUID playerUUID) {
        return playerDebugModes.getOrDefault(playerUUID, DEBUG_OFF);
    }

    public static int getClientDebugMode() {
        return clientDebugMode;
    }

    public static void setClientDebugMode(int mode) {
        clientDebugMode = mode;
    }

    /**
     * After this, the player's next "debug" call starts again from OFF, and their next death
     * preview shows the not-in-top-5 variant.
     */
    public static void clearPlayer(UUID playerUUID) {
        playerDebugModes.remove(playerUUID);
        playerDeathAnimToggle.remove(playerUUID);
    }
}
