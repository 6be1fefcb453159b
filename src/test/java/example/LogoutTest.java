/*
 * Checks that a player's debug state is dropped when they leave the server. For the local player,
 * the client also forgets its debug mode and the damage it recorded.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogoutTest {
    @TempDir
    Path run;

    @Test
    void debugModeIsForgottenWhenThePlayerLeaves() throws Exception {
        Session session = new Session(run);
        // Alex turns debug on, leaves and rejoins. His next toggle reports the first debug step
        // rather than turning debug off, so the earlier state is gone.
        session.run("player Steve op", "player Alex op", "cmd Alex solsdi debug", "leave Alex", "player Alex op");
        assertTrue(session.run("cmd Alex solsdi debug").contains("chat Alex: [SolsDI] Debug: IN TOP 5 (you are #1 with 4 fake players)"));

        // the local player's client forgets its damage and debug mode too
        session.run("mob Zombie minecraft:zombie 20", "hit Steve Zombie 5", "cmd Steve solsdi debug",
                "leave Steve", "player Steve op", "look Zombie", "render", "sleep 200");
        List<String> texts = Session.texts(session.render());
        // The panel is back for the zombie, but the debug rank and Steve's earlier 25.00% share
        // are both missing.
        assertTrue(texts.contains("Zombie") && !texts.contains("#1") && !texts.contains("Steve: 25.00%"), texts.toString());
    }
}
