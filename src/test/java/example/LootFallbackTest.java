/*
 * Checks what happens when the top contributor cannot take a drop. A bundle that does not fit
 * whole goes to the next rank. When nobody has room, it lands on the ground reserved for the top
 * player, and others can pick it up after 200 ticks. With delivery turned off, it lands on the
 * ground even if there is room.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LootFallbackTest {
    @TempDir
    Path run;

    private static List<String> kill(Session session, String wither, String drops) throws Exception {
        // 80 + 60 + 160 = 300, so Steve's hit kills, and he ranks first, ahead of Alex and then
        // Bob.
        return session.run("mob " + wither + " minecraft:wither 300", "drops " + wither + " " + drops,
                "hit Alex " + wither + " 80", "hit Bob " + wither + " 60", "hit Steve " + wither + " 160");
    }

    @Test
    void wholeBundleOrNextRankOrExclusiveGroundDrops() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "player Alex", "player Bob", "player Cara", "move Cara 0 64 5", "tick");
        kill(session, "W1", "minecraft:diamond 5");
        session.run("fill Steve");
        // Steve can fit only 59 of the 60, so the whole stack goes to Alex rather than being
        // split.
        kill(session, "W2", "minecraft:diamond 60");
        List<String> out = session.run("inv Alex", "inv Steve");
        assertTrue(out.contains("Alex has 0: 60 minecraft:diamond"), "Steve had room for 59 only");
        // Steve keeps the 5 diamonds from the first kill, followed by stone from the fill.
        assertTrue(out.get(1).startsWith("Steve has 0: 5 minecraft:diamond, 1: 64 minecraft:stone"));

        session.run("fill Alex", "fill Bob");
        // All three contributors are full, so both items drop on the ground reserved for Steve.
        out = kill(session, "W3", "minecraft:nether_star 1 minecraft:diamond 5");
        assertTrue(out.contains("on the ground: 1 minecraft:nether_star for Steve") && out.contains("on the ground: 5 minecraft:diamond for Steve"));
        assertTrue(session.run("tick 20", "pickup Cara").contains("Cara cannot pick up 1 minecraft:nether_star"));
        // The item was unavailable to Cara 20 ticks after the kill and available after 200.
        assertTrue(session.run("tick 180", "pickup Cara").contains("Cara picked up 1 minecraft:nether_star"), "anyone after 200 ticks");

        // Steve and Alex are moved next to the drop so they can try to pick it up.
        session.run("config server bossloot.deliverToInventory false", "move Steve 0 64 5", "move Alex 0 64 5");
        out = kill(session, "W4", "minecraft:diamond 3");
        assertTrue(out.contains("on the ground: 3 minecraft:diamond for Steve"), "Steve had room, but delivery is off");
        // Alex is refused the 3 diamonds because they are reserved for Steve.
        assertTrue(session.run("tick 10", "pickup Alex").contains("Alex cannot pick up 3 minecraft:diamond"));
        assertTrue(session.run("pickup Steve").contains("Steve picked up 3 minecraft:diamond"));
    }
}
