/*
 * Spawns two custom NPCs that differ only in their bossbar argument, 0 and 1. Each is killed with
 * the same two hits. Only the NPC built with 1 produces a death summary, and the summary goes to
 * both contributors in the same run as the lethal hit, before the NPC is removed.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import noppes.npcs.entity.EntityCustomNpc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomNpcTest {
    @TempDir
    Path run;

    /**
     * True when any output line is a message sent to the named player that carries a
     * boss_death_summary payload.
     */
    private static boolean summaryTo(List<String> output, String player) {
        return output.stream().anyMatch(l -> l.startsWith("sent to " + player + ":") && l.contains("boss_death_summary="));
    }

    @Test
    void customNpcBossbarSettingDecidesAndItsLethalHitSendsTheSummaryAtOnce() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "player Alex");
        for (int bossbar = 0; bossbar <= 1; bossbar++) {
            // Alex's 30 plus Steve's 70 adds up to the 100 passed here, so the second hit in each
            // pair is lethal.
            EntityCustomNpc npc = new EntityCustomNpc(session.host.entityType("customnpcs:customnpc"), session.host.level("overworld"), 100, bossbar);
            npc.setPos(0, 64, 5);
            session.host.spawn("Npc" + bossbar, npc);
        }
        session.run("hit Alex Npc0 30");
        // The extra 60 ticks let the removal happen, so a missing summary for Npc0 is not just a
        // matter of timing.
        List<String> after = session.run("hit Steve Npc0 70", "tick 60");
        assertTrue(after.contains("Npc0 left the level"));
        assertFalse(summaryTo(after, "Steve"), "bossbar 0 is not a boss");

        session.run("hit Alex Npc1 30");
        List<String> lethal = session.run("hit Steve Npc1 70");
        assertTrue(summaryTo(lethal, "Steve") && summaryTo(lethal, "Alex"), "sent with the lethal hit, before removal");
        // The removal line is absent from the lethal hit's output, so the summary asserted above
        // came before removal.
        assertFalse(lethal.contains("Npc1 left the level"));
    }
}
