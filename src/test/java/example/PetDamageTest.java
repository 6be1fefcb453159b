/*
 * Checks that a tamed wolf's hit counts toward its owner's damage display, while an untamed wolf's
 * hit is not counted at all.
 */
package example;

import static example.Session.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PetDamageTest {
    @TempDir
    Path run;

    @Test
    void tamedAnimalsHitsCountForTheirOwnerOnly() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "mob Zombie minecraft:zombie 100", "mob Rex minecraft:wolf 20", "mob Stray minecraft:wolf 20",
                "tame Rex Steve", "hit Rex Zombie 4", "hit Stray Zombie 6");
        var frame = session.render();
        // Only Rex's 4 damage appears, in italics, with a count of 1. The 6.00 from Stray is never
        // drawn.
        assertTrue(find(frame, "1").isPresent() && find(frame, "§o4.00").isPresent(), "Steve's HUD counts only Rex");
        assertTrue(find(frame, "4.00").isPresent() && find(frame, "6.00").isEmpty());
    }
}
