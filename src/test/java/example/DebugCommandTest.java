/*
 * Checks that /solsdi debug, run by an op, steps through two fake leaderboards and then turns off.
 * The first board has the player first with four fakes; the second has five fakes above and the
 * player eighth. The leaderboard rows are read between steps with LeaderboardTest.row. A non-op
 * gets the unknown-command reply instead.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugCommandTest {
    @TempDir
    Path run;

    @Test
    void debugCyclesFakeLeaderboardsForOpsOnly() throws Exception {
        Session session = new Session(run);
        // Steve's 20 against the wither's 1000 is the 2.00% shown for him on both fake boards.
        session.run("player Steve op", "player Alex", "mob Wither minecraft:wither 1000", "hit Steve Wither 20");
        // Twenty ticks run after each toggle before the frame is rendered and read.
        assertTrue(session.run("cmd Steve solsdi debug", "tick 20").contains("chat Steve: [SolsDI] Debug: IN TOP 5 (you are #1 with 4 fake players)"));
        List<String> texts = Session.texts(session.render());
        assertEquals(List.of("Steve", "2.00%"), LeaderboardTest.row(texts, "1 : "));
        assertEquals(List.of("Player_5", "5.00%"), LeaderboardTest.row(texts, "5 : "));

        assertTrue(session.run("cmd Steve solsdi debug", "tick 20").contains("chat Steve: [SolsDI] Debug: NOT IN TOP 5 (5 fake players above, you at #8)"));
        texts = Session.texts(session.render());
        assertEquals(List.of("Player_1", "25.00%"), LeaderboardTest.row(texts, "1 : "));
        // Five fakes rank above him, and Steve appears as row 8.
        assertEquals(List.of("Steve", "2.00%"), LeaderboardTest.row(texts, "8 : "));

        assertTrue(session.run("cmd Steve solsdi debug").contains("chat Steve: [SolsDI] Debug mode OFF"));
        // Alex was registered without op, so the command is not known to him.
        assertTrue(session.run("cmd Alex solsdi debug").contains("Alex: Unknown or incomplete command: solsdi debug"));
    }
}
