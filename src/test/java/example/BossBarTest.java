/*
 * Plays a wither fight and checks the frame. The panel replaces the vanilla overlay with the name,
 * percentage, health and the wither's portrait. With bossbar.enabled off, the vanilla bar returns
 * and the panel goes. A §c name colours both the text and the frame. A name over 256 characters
 * still lets updates through.
 */
package example;

import static example.Session.find;
import static example.Session.get;
import static example.Session.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BossBarTest {
    @TempDir
    Path run;

    @Test
    void witherGetsTheCustomPanelInsteadOfTheVanillaBar() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "mob Wither minecraft:wither 300");
        assertFalse(session.run("render").contains("vanilla boss overlay drawn"));
        var frame = session.host.lastFrame;
        assertTrue(find(frame.strings, "Wither").isPresent() && find(frame.strings, "100%").isPresent());
        assertTrue(frame.portraits.contains(session.host.entity("Wither")));
        session.run("hit Steve Wither 25");
        // 300 minus 25 leaves 275 / 300.
        assertTrue(find(session.render(), "275 / 300").isPresent());

        assertTrue(session.run("config client bossbar.enabled false", "render").contains("vanilla boss overlay drawn"));
        assertTrue(find(session.host.lastFrame.strings, "275 / 300").isEmpty() && session.host.lastFrame.portraits.isEmpty());

        session.run("config client bossbar.enabled true", "rename Wither §cDark Lord", "tick");
        assertEquals(0xFF5555, rgb(get(session.render(), "§cDark Lord")));
        assertTrue(session.host.lastFrame.fills.contains(0xFFFF5555), "the frame takes the name's colour");

        // A second 25 damage brings the health down to 250.
        session.run("rename Wither " + "Z".repeat(300), "hit Steve Wither 25");
        assertTrue(find(session.render(), "250 / 300").isPresent(), "a name past 256 characters still reaches the client");
    }
}
