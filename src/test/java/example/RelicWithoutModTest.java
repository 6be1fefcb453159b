/*
 * Records a relic crit without loading the relic mod and checks the hit still draws as a plain HIT
 * with its raw 5.00 damage.
 */
package example;

import static example.Session.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelicWithoutModTest {
    @TempDir
    Path run;

    @Test
    void relicEntryIsIgnoredWhenSolsRelicSystemIsNotLoaded() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "mob Zombie minecraft:zombie 100", "relic Steve 2.5", "hit Steve Zombie 5");
        var frame = session.render();
        assertTrue(find(frame, "§lHIT").isPresent() && find(frame, "5.00").isPresent());
    }
}
