/*
 * Looking at a zombie opens a health panel with its name centred, health and armour, and a
 * portrait of the entity. A hit updates the health and adds the hitter's share. Three client
 * options then move the panel to the left, remove the share line, and hide the panel.
 */
package example;

import static example.Session.find;
import static example.Session.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityPanelTest {
    @TempDir
    Path run;

    @Test
    void mobUnderTheCrosshairGetsAHealthPanel() throws Exception {
        Session session = new Session(run);
        // The 200 ms sleep comes after a first render, so the checked render is a later frame.
        session.run("player Steve", "mob Zombie minecraft:zombie 20", "look Zombie", "render", "sleep 200");
        var frame = session.render();
        assertTrue(get(frame, "Zombie").x() > 200, "centred");
        // The zombie is at full 20 of 20 health and shows an armour value of 2.
        assertTrue(find(frame, "§c♥ §r20 / 20 §7♦2").isPresent(), "health and armour");
        assertTrue(session.host.lastFrame.portraits.contains(session.host.entity("Zombie")));

        session.run("hit Steve Zombie 5");
        frame = session.render();
        // 5 of 20 is 25.00%, and health drops to 15.
        assertTrue(find(frame, "§c♥ §r15 / 20 §7♦2").isPresent() && find(frame, "Steve: 25.00%").isPresent());

        session.run("config client entityhealth.leftSide true");
        // With leftSide on, the name starts at x 30.
        assertEquals(30, get(session.render(), "Zombie").x());
        session.run("config client entityhealth.damageProgress false");
        assertTrue(find(session.render(), "Steve: 25.00%").isEmpty());
        session.run("config client entityhealth.enabled false");
        assertTrue(find(session.render(), "Zombie").isEmpty());
    }
}
