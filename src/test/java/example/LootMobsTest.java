/*
 * Kills mobs of various types and health values and checks which ones have their drop given to the
 * killer. The default rules, the exclusion patterns, the elite health minimum and the master
 * switch are each tested.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LootMobsTest {
    @TempDir
    Path run;

    /**
     * Counts kills, so each mob gets a unique name: M1, M2 and so on.
     */
    private int mobs;

    /** Whether a mob of that type, killed by Steve, gives him its drop instead of dropping it normally. */
    private boolean allocated(Session session, String type, int health) throws Exception {
        String mob = "M" + ++mobs;
        // The mob is killed in one hit equal to its health. It counts as allocated when no line
        // reports the bone on the ground.
        return !session.run("mob " + mob + " " + type + " " + health, "drops " + mob + " minecraft:bone 1", "hit Steve " + mob + " " + health)
                .contains("on the ground: 1 minecraft:bone");
    }

    @Test
    void bossesAndElitesAreAllocatedByTheirRules() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "tick");
        // With default rules the warden, elite_knight, fire_boss and wither are allocated, and the
        // zombie and golem are not.
        assertEquals(true, allocated(session, "minecraft:warden", 500));
        assertEquals(true, allocated(session, "othermod:elite_knight", 50));
        assertEquals(true, allocated(session, "othermod:fire_boss", 50));
        assertEquals(false, allocated(session, "minecraft:zombie", 20));
        assertEquals(false, allocated(session, "othermod:golem", 150));
        assertEquals(true, allocated(session, "minecraft:wither", 300));

        // The second pattern uses '*' wildcards, and it matches othermod:fire_boss as well.
        session.run("config server bossloot.excludedEntityRules [\"minecraft:wither\", \"*:fire_*\"]");
        assertEquals(false, allocated(session, "minecraft:wither", 300), "exclusion beats the boss bar");
        assertEquals(false, allocated(session, "othermod:fire_boss", 50));
        session.run("config server bossloot.eliteMinimumMaxHealth 100");
        // With the minimum at 100, the golem qualifies at 150 health but not at 99.
        assertEquals(true, allocated(session, "othermod:golem", 150));
        assertEquals(false, allocated(session, "othermod:golem", 99));
        assertEquals(false, allocated(session, "minecraft:iron_golem", 150), "never a vanilla mob by health");
        session.run("config server bossloot.enabled false");
        // With the whole feature disabled, even the warden drops normally.
        assertEquals(false, allocated(session, "minecraft:warden", 500));
    }
}
