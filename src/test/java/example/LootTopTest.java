/*
 * Checks that when a boss with two drop stacks dies, the top damager gets both stacks in inventory
 * slots 0 and 1. Nothing lands on the ground, and the other contributors get nothing.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LootTopTest {
    @TempDir
    Path run;

    @Test
    void topContributorReceivesTheWholeBundle() throws Exception {
        Session session = new Session(run);
        List<String> out = session.run("player Steve", "player Alex", "player Bob", "mob Wither minecraft:wither 300",
                "drops Wither minecraft:nether_star 1 minecraft:diamond 5", "tick",
                "hit Alex Wither 80", "hit Bob Wither 60", "hit Steve Wither 160", "inv Steve", "inv Alex", "inv Bob");
        assertTrue(out.contains("Wither died") && out.stream().noneMatch(l -> l.startsWith("on the ground")));
        assertTrue(out.contains("Steve has 0: 1 minecraft:nether_star, 1: 5 minecraft:diamond"));
        assertTrue(out.contains("Alex has nothing") && out.contains("Bob has nothing"));
    }
}
