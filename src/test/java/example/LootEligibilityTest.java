/*
 * Kills a run of withers that each drop one item and checks who receives it. The top contributor
 * is passed over when they have left, are in another dimension, or are beyond maxWinnerDistance,
 * and the item goes to the next eligible player. When nobody meets the damage or share minimum,
 * the item drops normally.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LootEligibilityTest {
    @TempDir
    Path run;

    /**
     * Counts kills, so each wither gets a unique name: W1, W2 and so on.
     */
    private int withers;

    /** A wither dropping one ITEM is hit by each "NAME DAMAGE" in turn; returns what the lines printed. */
    private List<String> kill(Session session, String item, String... hits) throws Exception {
        // The kill helper writes the wither's name into every plain hit, so callers pass only the
        // player and the damage.
        String wither = "W" + ++withers;
        List<String> out = session.run("mob " + wither + " minecraft:wither 300", "drops " + wither + " " + item + " 1");
        for (String hit : hits) {
            // An entry starting with '!' is run as-is. Any other entry "NAME DAMAGE" becomes "hit
            // NAME W DAMAGE" by replacing its single space.
            out.addAll(hit.startsWith("!") ? session.run(hit.substring(1)) : session.run("hit " + hit.replace(" ", " " + wither + " ")));
        }
        return out;
    }

    @Test
    void ineligibleContributorsArePassedOver() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "player Bob", "player Cara", "player Dan", "player Alex", "tick");
        // Alex deals the most but leaves before the kill, so the apple goes to Bob.
        kill(session, "minecraft:apple", "Alex 200", "!leave Alex", "Bob 100");
        kill(session, "minecraft:bread", "Cara 200", "!move Cara 0 64 0 the_nether", "Bob 100");
        // Cara is moved 200 blocks away before hitting, so the carrot also goes to Bob.
        kill(session, "minecraft:carrot", "!move Cara 0 64 200", "Cara 200", "Bob 100");
        session.run("config server bossloot.maxWinnerDistance 0");
        kill(session, "minecraft:egg", "Cara 200", "Bob 100");
        assertTrue(session.run("inv Bob").contains("Bob has 0: 1 minecraft:apple, 1: 1 minecraft:bread, 2: 1 minecraft:carrot"));
        assertTrue(session.run("inv Cara").contains("Cara has 0: 1 minecraft:egg"), "0 is no distance limit");

        session.run("config server bossloot.minimumDamage 150");
        // Dan, with the most at 120, is still under 150, so the flint drops normally.
        assertTrue(kill(session, "minecraft:flint", "Dan 120", "Bob 100", "Steve 80").contains("on the ground: 1 minecraft:flint"),
                "nobody dealt 150: drops stay normal");
        session.run("config server bossloot.minimumDamage 1", "config server bossloot.minimumDamageSharePercent 40",
                "config server bossloot.maxWinnerDistance 128");
        // Cara has 200 of 300 (66.7%) but is 200 blocks away, beyond 128. Dan has 26.7% and Bob
        // 6.7%, both under 40%.
        assertTrue(kill(session, "minecraft:gold_ingot", "Cara 200", "Dan 80", "Bob 20").contains("on the ground: 1 minecraft:gold_ingot"),
                "Cara is too far, Dan and Bob are below 40%");
    }
}
