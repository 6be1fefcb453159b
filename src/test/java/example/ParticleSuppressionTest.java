/*
 * Checks that a player's hit on a zombie reports the new health and that neither of the two
 * damage-indicator particles is shown.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParticleSuppressionTest {
    @TempDir
    Path run;

    @Test
    void vanillaDamageIndicatorParticlesDoNotAppear() throws Exception {
        Session session = new Session(run);
        assertTrue(session.run("player Steve", "mob Zombie minecraft:zombie 20", "hit Steve Zombie 5")
                .contains("Steve hits Zombie for 5.00: health 15.00/20.00, 0 of 2 damage particles shown"));
    }
}
