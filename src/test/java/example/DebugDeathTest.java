/*
 * Checks that each /solsdi debug death alternates the death animation preview between the player
 * out of the top five (ranked #8) and in it (ranked #1). The frames are rendered at the times the
 * real animation uses for its stages.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugDeathTest {
    @TempDir
    Path run;

    @Test
    void deathPreviewAlternatesOutOfAndInTheTopFive() throws Exception {
        Session session = new Session(run);
        session.run("player Steve op");
        assertTrue(session.run("cmd Steve solsdi debug death").contains("chat Steve: [SolsDI] Death animation preview: NOT IN TOP 5 (you are #8)"));
        // At 7.5 s the preview shows the player's own contribution section.
        session.run("sleep 7500");
        List<String> texts = Session.texts(session.render());
        assertTrue(texts.contains("YOUR CONTRIBUTION") && texts.contains("#8") && texts.contains("  Steve"), texts.toString());

        assertTrue(session.run("cmd Steve solsdi debug death").contains("chat Steve: [SolsDI] Death animation preview: IN TOP 5 (you are #1)"));
        // At 1.8 s the preview shows the title line with the boss name and the slain suffix.
        session.run("sleep 1800");
        texts = Session.texts(session.render());
        assertTrue(texts.contains("Ancient Dragon Lord") && texts.contains(" has been slain!"));
    }
}
