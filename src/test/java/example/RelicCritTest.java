/*
 * Loads the relic mod and records a 2.5x relic crit for Steve. The next hit must draw a green CRIT
 * with its multiplier, and the hit after it a plain HIT. With relicCritIntegration off, a fresh
 * crit entry is ignored.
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

class RelicCritTest {
    @TempDir
    Path run;

    @Test
    void relicCritShowsItsMultiplierOnceAndCanBeTurnedOff() throws Exception {
        Session session = new Session(run);
        session.run("mod solsrelicsystem", "player Steve", "mob Zombie minecraft:zombie 100", "relic Steve 2.5", "hit Steve Zombie 5");
        var frame = session.render();
        assertEquals(0x88FF88, rgb(get(frame, "§lCRIT 2.5x")));
        assertEquals(0x88FF88, rgb(get(frame, "5.00 2.5x")));

        // No new relic entry is added, so this hit shows whether the 2.5x was consumed by the
        // first one.
        session.run("hit Steve Zombie 7");
        frame = session.render();
        assertTrue(find(frame, "§lHIT").isPresent() && find(frame, "7.00").isPresent(), "the multiplier is used once");

        session.run("config server bossdamage.relicCritIntegration false", "relic Steve 3", "hit Steve Zombie 2");
        frame = session.render();
        assertTrue(find(frame, "§lHIT").isPresent() && find(frame, "2.00").isPresent());
    }
}
