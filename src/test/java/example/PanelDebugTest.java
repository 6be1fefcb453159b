/*
 * Toggles the debug command twice as an operator and reads the ranking the panel draws. The first
 * call puts Steve first at 30% among fake players. The second puts Player_1 first and shows Steve
 * on a separate "+ #8" row at 2%.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelDebugTest {
    @TempDir
    Path run;

    /**
     * If the label was not drawn, indexOf gives -1 and this returns the first text of the frame
     * instead.
     */
    private static String after(List<String> texts, String rank) {
        return texts.get(texts.indexOf(rank) + 1);
    }

    @Test
    void debugModeShowsFakeRanksInThePanel() throws Exception {
        Session session = new Session(run);
        session.run("player Steve op", "mob Zombie minecraft:zombie 20", "look Zombie", "cmd Steve solsdi debug", "render", "sleep 200");
        List<String> texts = Session.texts(session.render());
        assertEquals(" Steve: 30.00%", after(texts, "#1"));
        assertEquals(" Player_5: 5.00%", after(texts, "#5"));

        session.run("cmd Steve solsdi debug");
        texts = Session.texts(session.render());
        assertEquals(" Player_1: 25.00%", after(texts, "#1"));
        assertEquals(" Steve: 2.00%", after(texts, "+ #8"));
    }
}
