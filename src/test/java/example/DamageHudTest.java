/*
 * Drives the local player's damage HUD through its timed stages. Three hits show a hit count of 3
 * and an italic total of 14.75 centred near x 570, with a CRIT label. After 450 ms the label reads
 * HIT. About 4 s after the last hit a DAMAGE summary is shown, and by 5.6 s everything has
 * cleared, so a new hit starts the count again. Finally the leftSide and enabled client options
 * are toggled.
 */
package example;

import static example.Session.centreX;
import static example.Session.find;
import static example.Session.get;
import static example.Session.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics.DrawnString;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DamageHudTest {
    @TempDir
    Path run;

    @Test
    void hudCountsHitsShowsCritsSummarisesAndResets() throws Exception {
        Session session = new Session(run);
        // 5 + 7.5 + 2.25 = 14.75, drawn with two decimals. The last hit is flagged crit, which
        // produces the CRIT label.
        session.run("player Steve", "mob Zombie minecraft:zombie 100", "hit Steve Zombie 5", "hit Steve Zombie 7.5", "hit Steve Zombie 2.25 crit");
        // The time is taken right after the last hit, and the later sleeps are measured from it,
        // so time spent rendering does not stretch the windows.
        long lastHit = System.currentTimeMillis();
        List<DrawnString> frame = session.render();
        // The delta of 3 allows for pixel rounding when the text is centred.
        assertEquals(570, centreX(get(frame, "3")), 3);
        assertEquals(570, centreX(get(frame, "§o14.75")), 3);
        assertEquals(0x55FF55, rgb(get(frame, "§lCRIT")));

        Thread.sleep(450);
        frame = session.render();
        assertTrue(find(frame, "§lHIT").isPresent() && find(frame, "§lCRIT").isEmpty());

        // Math.max keeps the sleep non-negative if the deadline has already passed.
        Thread.sleep(Math.max(0, lastHit + 4000 - System.currentTimeMillis()));
        frame = session.render();
        assertTrue(find(frame, "14.75").isPresent() && find(frame, "§lDAMAGE").isPresent());

        Thread.sleep(Math.max(0, lastHit + 5600 - System.currentTimeMillis()));
        frame = session.render();
        assertTrue(find(frame, "14.75").isEmpty() && find(frame, "§lDAMAGE").isEmpty());
        session.run("hit Steve Zombie 1");
        frame = session.render();
        // The new hit of 1 shows count "1" and total "1.00", so the earlier 14.75 was not carried
        // over.
        assertTrue(find(frame, "1").isPresent() && find(frame, "§o1.00").isPresent());

        session.run("config client damageindicator.leftSide true");
        // With leftSide on, the label centres near x 70 instead of 570.
        assertEquals(70, centreX(get(session.render(), "§lHIT")), 3);
        session.run("config client damageindicator.enabled false");
        assertFalse(Session.texts(session.render()).contains("§lHIT"));
    }
}
