/*
 * Places two players, a wither and three named zombies, and checks when the health panel appears.
 * No panel shows for a mob out of range, for a player or for a boss while looked at. The latest
 * mob hit gets the panel even when the player looks elsewhere, until it fades three seconds after
 * that hit.
 */
package example;

import static example.Session.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelTargetsTest {
    @TempDir
    Path run;

    /** A render after the panel has faded in. */
    private static List<String> settled(Session session) throws Exception {
        session.run("render", "sleep 200");
        return Session.texts(session.render());
    }

    /**
     * The panel's health line starts with the red heart code, so any such text means a panel was
     * drawn.
     */
    private static boolean panel(List<String> texts) {
        return texts.stream().anyMatch(t -> t.startsWith("§c♥"));
    }

    @Test
    void onlyNearNonBossMobsGetAPanelAndRecentHitsKeepItForThreeSeconds() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "player Alex", "move Alex 5 64 0", "mob Wither minecraft:wither 300", "move Wither -5 64 0");
        for (String mob : new String[] {"Near", "Other", "Far"}) session.run("mob " + mob + " minecraft:zombie 20", "rename " + mob + " " + mob);
        // Far sits 40 blocks out along z, so the first check relies on it being out of range.
        session.run("move Other 2 64 5", "move Far 10 64 40", "look Far");
        assertTrue(!panel(settled(session)), "farther than entityhealth.range");
        session.run("look Alex");
        assertTrue(!panel(settled(session)), "a player");
        session.run("look Wither");
        assertTrue(!panel(settled(session)), "a boss has its boss bar");

        session.run("look Far", "hit Steve Near 2");
        assertTrue(settled(session).contains("Near"), "recently damaged");
        session.run("hit Steve Other 2");
        assertTrue(settled(session).contains("Other"), "the newest damaged mob wins");
        // 3000 ms passes the hold time, the render starts the fade, and 300 more ms lets it
        // finish.
        session.run("sleep 3000", "render", "sleep 300");
        assertTrue(!panel(Session.texts(session.render())), "3 seconds after the last hit, once faded out over 300 ms");
    }
}
