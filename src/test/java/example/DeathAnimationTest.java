/*
 * Five players damage a wither, and the test ticks until Steve is sent a death summary. It then
 * renders at fixed offsets from that moment, checks the text of each animation stage, and checks
 * every sound played, in order. Finally it turns deathAnimation off and checks that a summary
 * still arrives but no sound plays.
 */
package example;

import static example.Session.get;
import static example.Session.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathAnimationTest {
    @TempDir
    Path run;

    /**
     * Collects the sound lines of every render in the order they happen. The final assertion
     * compares the whole list, so the order of the renderAt calls matters.
     */
    private final List<String> sounds = new ArrayList<>();

    /**
     * Sleeps until atMs after start (not at all if that time has passed) and renders. It appends
     * any sound lines, then returns the texts of the frame just drawn.
     */
    private List<String> renderAt(Session session, long start, long atMs) throws Exception {
        Thread.sleep(Math.max(0, start + atMs - System.currentTimeMillis()));
        session.run("render").stream().filter(l -> l.startsWith("sound ")).forEach(sounds::add);
        return Session.texts(session.host.lastFrame.strings);
    }

    @Test
    void summaryPlaysItsTimelineWithSounds() throws Exception {
        Session session = new Session(run);
        // 80 + 60 + 40 + 20 + 100 = 300, the wither's health, so Steve's hit is the last one. His
        // 100 of 300 is the 33.3% shown later.
        session.run("player Steve", "player Alex", "player Bob", "player Cara", "player Dan", "mob Wither minecraft:wither 300",
                "tick", "hit Alex Wither 80", "hit Bob Wither 60", "hit Cara Wither 40", "hit Dan Wither 20", "hit Steve Wither 100");
        int ticks = 0;
        // Polls one tick at a time and fails after 60 ticks. start is taken when the summary
        // arrives, so every render time below counts from receipt.
        while (session.run("tick").stream().noneMatch(l -> l.startsWith("sent to Steve: boss_death_summary"))) {
            assertTrue(++ticks < 60, "no summary within 60 ticks");
        }
        long start = System.currentTimeMillis();

        renderAt(session, start, 1800);
        var frame = session.host.lastFrame.strings;
        // At 1.8 s the boss name and the " has been slain!" suffix are drawn as separate strings
        // in two colours.
        assertEquals(0xFF4444, rgb(get(frame, "Wither")));
        assertEquals(0xE8C84A, rgb(get(frame, " has been slain!")));
        List<String> texts = renderAt(session, start, 2700);
        assertTrue(texts.contains("HIGHEST DAMAGE CONTRIBUTOR") && texts.contains("★ Steve  —  100 dmg (33.3%)"));
        texts = renderAt(session, start, 5000);
        // By 5 s, ranks 2 to 5 are listed: Alex with 80 is second and Dan with 20 is fifth.
        assertTrue(texts.contains("#2") && texts.contains("  Alex  —  ") && texts.contains("#5") && texts.contains("  Dan  —  "));
        texts = renderAt(session, start, 7500);
        assertTrue(texts.contains("▶ YOU"));
        // At 10.05 s the animation has ended and the frame holds no text.
        assertTrue(renderAt(session, start, 10050).isEmpty());

        String orb = "sound minecraft:entity.experience_orb.pickup pitch ";
        // A growl, a challenge sound and a level-up sound, then five orb pickups whose pitch rises
        // from 1.00 to 1.40 in steps of 0.10, with the last one louder.
        assertEquals(List.of("sound minecraft:entity.ender_dragon.growl pitch 0.60 volume 0.30",
                "sound minecraft:ui.toast.challenge_complete pitch 1.00 volume 0.70",
                "sound minecraft:entity.player.levelup pitch 1.20 volume 0.50",
                orb + "1.00 volume 0.30", orb + "1.10 volume 0.30", orb + "1.20 volume 0.30", orb + "1.30 volume 0.30",
                orb + "1.40 volume 0.40"), sounds);

        // Steve takes the second wither's full 300 in one hit.
        session.run("config client bossbar.deathAnimation false", "mob Second minecraft:wither 300", "tick", "hit Steve Second 300");
        assertTrue(session.run("tick 60").stream().anyMatch(l -> l.startsWith("sent to Steve:") && l.contains("boss_death_summary=1")));
        assertTrue(session.run("render").stream().noneMatch(l -> l.startsWith("sound ")), "no animation, so no growl");
    }
}
