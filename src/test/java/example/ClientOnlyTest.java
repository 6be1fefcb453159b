/*
 * In a client-only world, checks that the client still shows damage from a zombie's health drop.
 * It checks the italic own-hit number, a personal total after waiting, a crit marker, and for a
 * kill only the health that was left.
 */
package example;

import static example.Session.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientOnlyTest {
    @TempDir
    Path run;

    @Test
    void clientFindsItsOwnHitsFromTheHealthDrop() throws Exception {
        Session session = new Session(run);
        session.run("clientonly", "player Steve", "mob Zombie minecraft:zombie 20", "hit Steve Zombie 5", "tick");
        var frame = session.render();
        assertTrue(find(frame, "§o5.00").isPresent() && find(frame, "5.00").isPresent());
        session.run("sleep 200");
        // 5 of 20 health is 25.00%.
        assertTrue(find(session.render(), "Steve: 25.00%").isPresent(), "the personal damage total");

        session.run("hit Steve Zombie 6 crit", "tick");
        assertTrue(find(session.render(), "§lCRIT").isPresent(), "vanilla crit check");
        session.run("hit Steve Zombie 20", "tick");
        frame = session.render();
        // After 5 and 6 damage, 9 health is left, so the 20-damage kill counts 9.00.
        assertTrue(find(frame, "9.00").isPresent() && find(frame, "§o20.00").isPresent(), "a kill counts the health that was left");
    }
}
