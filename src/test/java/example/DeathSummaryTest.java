/*
 * Eight players hit a wither that has an over-long custom name. For 100 ticks after its death, the
 * test records the tick the body leaves the level, the tick the first summary is sent, and how
 * many summaries each player gets. The summary must follow removal within 20 ticks. It must go
 * exactly once to each contributor who is online and still active.
 */
package example;

import static example.Session.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathSummaryTest {
    @TempDir
    Path run;

    @Test
    void summaryGoesOnceToOnlineActiveContributorsAfterTheBodyIsGone() throws Exception {
        Session session = new Session(run);
        // Registers eight players, so there are more contributors than a five-place ranking shows.
        for (String name : List.of("Steve", "Alex", "Bob", "Cara", "Dan", "Eve", "Finn", "Gus")) session.run("player " + name);
        // a name past 256 characters, as a rename by command can give
        session.run("config server bossdamage.inactivityTimeout 1", "mob Wither minecraft:wither 1000", "rename Wither " + "Z".repeat(300), "tick",
                "hit Gus Wither 300", "tick 1220", "hit Alex Wither 200", "hit Bob Wither 150", "hit Cara Wither 100",
                "hit Dan Wither 80", "hit Eve Wither 50", "leave Eve", "hit Finn Wither 40");
        // Gus deals his 300, then 1220 ticks pass with a one-unit inactivity timeout before anyone
        // else hits, and Eve leaves before the kill. The totals run 300, 500, 650, 750, 830, 880,
        // 920, then 1000 with Steve's 80, which matches the wither's health.
        assertTrue(session.run("hit Steve Wither 80").contains("Wither died"));

        int removedAt = -1, summaryAt = -1;
        Map<String, Integer> summaries = new HashMap<>();
        // Each tick's output is scanned on its own, so removedAt and summaryAt hold tick numbers
        // that can be compared.
        for (int tick = 1; tick <= 100; tick++) {
            for (String line : session.run("tick")) {
                if (line.equals("Wither left the level")) removedAt = tick;
                if (line.matches("sent to \\w+: .*boss_death_summary=1.*")) {
                    // Word 2 of "sent to NAME: ..." is "NAME:", with the colon removed. merge
                    // counts repeats, so a second summary to the same player would show as 2.
                    summaries.merge(line.split(" ")[2].replace(":", ""), 1, Integer::sum);
                    if (summaryAt < 0) summaryAt = tick;
                }
            }
        }
        assertTrue(removedAt > 0 && summaryAt > removedAt && summaryAt - removedAt <= 20, removedAt + " " + summaryAt);
        // Gus (inactive) and Eve (offline) are both missing from the recipients.
        assertEquals(Map.of("Steve", 1, "Alex", 1, "Bob", 1, "Cara", 1, "Dan", 1, "Finn", 1), summaries);

        session.run("sleep 2700");
        // Alex's 200 is shown as 20.0%, which is 200 of the wither's full 1000.
        assertTrue(find(session.render(), "★ Alex  —  200 dmg (20.0%)").isPresent(), "Gus's 300 was dropped as inactive");
    }
}
