/*
 * Checks that a ground drop reserved for the killer stays locked to other players across a reload.
 * It unlocks once 200 ticks have passed since the kill.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LootReloadTest {
    @TempDir
    Path run;

    @Test
    void reloadedGroundDropStaysExclusiveThenUnlocks() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "player Alex", "move Alex 0 64 5", "tick", "config server bossloot.deliverToInventory false",
                "mob Wither minecraft:wither 300", "drops Wither minecraft:nether_star 1", "hit Alex Wither 100");
        // Steve's 200, added to Alex's 100, kills the wither, and delivery is off, so the star
        // drops reserved for Steve.
        assertTrue(session.run("hit Steve Wither 200").contains("on the ground: 1 minecraft:nether_star for Steve"));
        // At 100 ticks, with a reload in the middle, Alex is still refused.
        assertTrue(session.run("tick 50", "reload", "tick 50", "pickup Alex").contains("Alex cannot pick up 1 minecraft:nether_star"));
        // At 200 ticks Alex can pick it up.
        assertTrue(session.run("tick 100", "pickup Alex").contains("Alex picked up 1 minecraft:nether_star"));
    }
}
