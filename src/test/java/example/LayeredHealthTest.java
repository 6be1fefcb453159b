/*
 * Spawns a boss with three lives of 300 each and checks that its panel shows health with a ×N
 * count of lives left. The damage share is taken from all lives combined, and the bar fill colour
 * changes as lives are lost.
 */
package example;

import static example.Session.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayeredHealthTest {
    @TempDir
    Path run;

    /** Test data: another mod's boss with several lives, each a full health bar. */
    static class LichBoss extends WitherBoss {
        /**
         * The full number of lives; the damage pool below is this count times the max health.
         */
        int totalLives = 3;
        /**
         * The test lowers this directly, and the panel's ×N suffix follows it.
         */
        int remainingLives = 3;

        /**
         * Passes type, level and max health straight to the WitherBoss constructor.
         */
        LichBoss(EntityType type, Level level, float maxHealth) {
            super(type, level, maxHealth);
        }
    }

    @Test
    void layersShowTheirCountAndColourAndExpandTheDamagePool() throws Exception {
        Session session = new Session(run);
        session.run("player Steve");
        LichBoss lich = new LichBoss(session.host.entityType("othermod:lich"), session.host.level("overworld"), 300);
        lich.setPos(0, 64, 5);
        session.host.spawn("Lich", lich);
        session.run("hit Steve Lich 30");
        var frame = session.render();
        assertTrue(find(frame, "270 / 300  ×3").isPresent());
        // The pool is 3 × 300 = 900, and 30 / 900 gives 3.33%.
        assertEquals(java.util.List.of("Steve", "3.33%"), LeaderboardTest.row(Session.texts(frame), "1 : "), "30 of 3 × 300");
        assertTrue(session.host.lastFrame.fills.contains(0xFF43A047));

        lich.remainingLives = 2;
        // Twenty ticks pass after the lives change, so the panel reads the new count before the
        // frame is checked.
        session.run("tick 20");
        assertTrue(find(session.render(), "270 / 300  ×2").isPresent());
        // The fill colour with two lives left differs from the one with three.
        assertTrue(session.host.lastFrame.fills.contains(0xFFFFB300));
    }
}
