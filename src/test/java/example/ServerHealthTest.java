/*
 * Watches the health syncs sent to Steve while a panel is shown. Three renders in a row lead to
 * one sync, and its arrival marks the server side active. After 250 ms, one more render leads to
 * another sync.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnevan.client.ClientDamageTracker;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerHealthTest {
    @TempDir
    Path run;

    /**
     * Counts only the lines for packets sent to Steve that carry the health sync flag.
     */
    private static long syncs(Session session, String... lines) throws Exception {
        return session.run(lines).stream().filter(l -> l.startsWith("sent to Steve:") && l.contains("entity_health_sync=1")).count();
    }

    @Test
    void panelAsksTheServerForHealthAtMostEveryTwoHundredMilliseconds() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "mob Zombie minecraft:zombie 20", "look Zombie", "render", "sleep 200");
        assertFalse(ClientDamageTracker.isServerSideActive());
        assertEquals(1, syncs(session, "render", "render", "render"));
        assertTrue(ClientDamageTracker.isServerSideActive(), "the sync came back from the server");
        // 250 ms is past the 200 ms interval, so the next render may ask again.
        session.run("sleep 250");
        assertEquals(1, syncs(session, "render"));
    }
}
