/*
 * Runs one boss kill per selection mode with only the top rank eligible. The top damager leaves
 * before the kill, so the three other modes drop the loot on the ground. HIGHEST_DAMAGE instead
 * hands it to the online runner-up, who ends with the single diamond.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LootSelectionTest {
    @TempDir
    Path run;

    @Test
    void weightedModesDrawOnlyFromTheTopRanksButHighestDamageIgnoresThem() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "player Bob", "tick", "config server bossloot.eligibleTopRanks 1");
        for (String mode : new String[] {"WEIGHTED_DAMAGE", "WEIGHTED_RANK", "RANDOM_ELIGIBLE", "HIGHEST_DAMAGE"}) {
            session.run("config server bossloot.selectionMode \"" + mode + "\"", "player Alex", "mob " + mode + " minecraft:wither 300",
                    "drops " + mode + " minecraft:diamond 1", "hit Alex " + mode + " 200", "leave Alex");
            // Alex dealt 200 of the 300 health and left, so Bob's 100 finishes the mob while
            // ranked second.
            boolean normal = session.run("hit Bob " + mode + " 100").contains("on the ground: 1 minecraft:diamond");
            assertTrue(normal != mode.equals("HIGHEST_DAMAGE"), mode + ": rank 1 is offline, Bob is rank 2");
        }
        assertTrue(session.run("inv Bob").contains("Bob has 0: 1 minecraft:diamond"));
    }
}
