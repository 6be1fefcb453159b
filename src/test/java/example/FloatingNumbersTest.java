/*
 * Checks floating damage numbers above mobs. Steve's own hit floats in a fixed colour for 30
 * ticks, and a mob behind the camera shows nothing. Another player's hit floats too but is not
 * added to Steve's HUD. Such hits are hidden beyond a distance, and hidden entirely when
 * globalPlayers is off.
 */
package example;

import static example.Session.find;
import static example.Session.get;
import static example.Session.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FloatingNumbersTest {
    @TempDir
    Path run;

    @Test
    void ownAndOtherPlayersHitsFloatAboveMobsInViewAndRange() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "player Alex", "mob Zombie minecraft:zombie 100", "mob Behind minecraft:zombie 100",
                "move Behind 0 64 -5", "hit Steve Zombie 5");
        assertEquals(0xFF3333, rgb(get(session.render(), "5.00")));
        // After 31 ticks the number is gone, so it lasts no more than 30 ticks.
        session.run("tick 31");
        assertTrue(find(session.render(), "5.00").isEmpty(), "gone after 30 ticks");
        session.run("hit Steve Behind 4");
        assertTrue(find(session.render(), "4.00").isEmpty(), "behind the camera");

        session.run("hit Alex Zombie 3");
        var frame = session.render();
        assertTrue(find(frame, "3.00").isPresent());
        // Steve's HUD still counts his own two hits, 5 on Zombie and 4 on Behind, which gives
        // 9.00. Alex's 3 is not included.
        assertTrue(find(frame, "2").isPresent() && find(frame, "§o9.00").isPresent(), "Alex's hit is not in Steve's HUD");

        session.run("move Zombie 0 64 40", "hit Alex Zombie 2");
        // At z 40 the mob is out of range, so Alex's hit shows no number.
        assertTrue(find(session.render(), "2.00").isEmpty(), "farther than globalPlayersRange");
        // The zombie comes back within range, so only the disabled option explains the missing
        // 1.50.
        session.run("move Zombie 0 64 5", "config client floatingdamagenumbers.globalPlayers false", "hit Alex Zombie 1.5");
        assertTrue(find(session.render(), "1.50").isEmpty(), "globalPlayers = false");
    }
}
