/*
 * Checks that the config getters return fallback values before any file is loaded. After loading,
 * they return the file's values, with an out-of-range value replaced and written back to the file.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnevan.config.DamageIndicatorConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigValuesTest {
    @TempDir
    Path run;

    @Test
    void gettersFallBackBeforeLoadingThenReadTheCorrectedFile() throws Exception {
        // Runs before any Session exists, so these are the values used when nothing has been
        // loaded.
        assertEquals(3, DamageIndicatorConfig.getMaxBossBars());
        assertEquals(0.0, DamageIndicatorConfig.getEliteMinimumMaxHealth());

        Path file = run.resolve("config/solsdmghpindicator-client.toml");
        Files.createDirectories(file.getParent());
        // The test expects barWidth 9999 to come back as 500, both from the getter and in the
        // rewritten file with tab indentation.
        Files.writeString(file, "[bossbar]\nmaxBossBars = 2\nbarWidth = 9999\n");
        new Session(run);

        assertEquals(2, DamageIndicatorConfig.getMaxBossBars());
        assertEquals(500, DamageIndicatorConfig.getBossBarWidth());
        // This client file sets no value for it, so the getter still returns its fallback.
        assertEquals(0.0, DamageIndicatorConfig.getEliteMinimumMaxHealth());
        assertTrue(Files.readString(file).contains("\tbarWidth = 500\n"));
    }
}
