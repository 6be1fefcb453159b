/*
 * Spawns four named withers, hits three, and checks the stacked boss panels. The most recently hit
 * boss comes first, then the others in spawn order. Only three are drawn, with a "+1 more" line
 * for the fourth. Only one panel has the full Damage Progress header, and a compact panel shows
 * just the viewer's share.
 */
package example;

import static example.Session.find;
import static example.Session.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeveralBossesTest {
    @TempDir
    Path run;

    @Test
    void threePanelsLastHitFirstThenCompactOnesAndMore() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "player Alex");
        for (String name : new String[] {"First", "Second", "Third", "Fourth"}) {
            session.run("mob " + name + " minecraft:wither 300", "rename " + name + " " + name);
        }
        session.run("tick", "hit Steve First 10", "hit Alex Third 30", "hit Steve Third 20");
        var frame = session.render();
        assertTrue(get(frame, "Third").y() < get(frame, "First").y() && get(frame, "First").y() < get(frame, "Second").y());
        assertTrue(find(frame, "Fourth").isEmpty() && find(frame, "+1 more").isPresent());
        assertEquals(1, frame.stream().filter(s -> s.text().equals("Damage Progress")).count());
        // Steve dealt 10 of First's 300 health, which is 3.33%.
        assertTrue(find(frame, "▸ Steve  3.33%").isPresent(), "the compact panel shows only Steve's share");
    }
}
