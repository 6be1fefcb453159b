/*
 * Checks the damage leaderboard. It lists the top five by damage with their percentages and
 * appends the viewer below with a marker when they are outside it. maxEntries narrows the list,
 * and the list is resent even without a new hit. Damage from players inactive past the timeout is
 * dropped. The static row helper is also used by other tests.
 */
package example;

import static example.Session.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeaderboardTest {
    @TempDir
    Path run;

    /** The name and percentage drawn after a rank number such as "1 : ". */
    static List<String> row(List<String> texts, String rank) {
        // Needs at least two texts after the label; subList throws otherwise. The returned list is
        // a view of texts.
        int at = texts.indexOf(rank);
        return at < 0 ? List.of() : texts.subList(at + 1, at + 3);
    }

    @Test
    void topPlayersInDamageOrderWithTheViewerAppended() throws Exception {
        Session session = new Session(run);
        String[] others = {"Alex", "Bob", "Cara", "Dan", "Eve", "Finn", "Gus"};
        session.run("player Steve", "mob Wither minecraft:wither 1000", "tick");
        for (int i = 0; i < others.length; i++) {
            // Alex deals 80, Bob 70, down to Gus with 20. Against 1000 health, Alex has 8.00% and
            // Eve, fifth, has 4.00%.
            session.run("player " + others[i], "hit " + others[i] + " Wither " + (80 - 10 * i));
        }
        // Steve's 10 is 1.00%, eighth place. That is outside the top five, so he is added below it
        // with the marker.
        session.run("hit Steve Wither 10");
        List<String> texts = Session.texts(session.render());
        assertTrue(texts.contains("Damage Progress"));
        assertEquals(List.of("Alex", "8.00%"), row(texts, "1 : "));
        assertEquals(List.of("Eve", "4.00%"), row(texts, "5 : "));
        assertFalse(texts.contains("Finn"));
        assertEquals("+ ▸ ", texts.get(texts.indexOf("8 : ") - 1));
        assertEquals(List.of("Steve", "1.00%"), row(texts, "8 : "));

        // Steve now has 55, or 5.50%, which places him fourth between Cara (60) and Dan (50), so
        // no marker is drawn.
        session.run("hit Steve Wither 45");
        texts = Session.texts(session.render());
        assertEquals(List.of("Steve", "5.50%"), row(texts, "4 : "));
        assertFalse(texts.contains("+ ▸ "));

        // With 3 entries only Alex, Bob and Cara are listed, and Steve, fourth, is added below
        // them.
        session.run("config server bossdamage.maxEntries 3", "tick 20");
        texts = Session.texts(session.render());
        assertEquals(List.of("Cara", "6.00%"), row(texts, "3 : "));
        assertEquals("+ ▸ ", texts.get(texts.indexOf("4 : ") - 1), "resent without a hit");
        assertFalse(texts.contains("Dan"));

        session.run("config client bossbar.damageProgress false");
        assertTrue(find(session.render(), "Damage Progress").isEmpty());

        // After the 1100 ticks the earlier hits have timed out. Steve's one new hit keeps him
        // active with 56 total, or 5.60%, and the others drop off, so he is first.
        session.run("config client bossbar.damageProgress true", "config server bossdamage.inactivityTimeout 1",
                "tick 1100", "hit Steve Wither 1", "tick 120");
        texts = Session.texts(session.render());
        assertEquals(List.of("Steve", "5.60%"), row(texts, "1 : "));
        assertFalse(texts.contains("Alex"), "inactive for over a minute");
    }
}
