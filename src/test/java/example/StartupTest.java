/*
 * Starts the game host and checks the mod's startup. It expects the init log line, seven optional
 * protocol-6 payloads and no reorder notice for fresh config files. Each config file needs
 * fourteen options, each with a comment directly above it. It also checks two server defaults and
 * the operator debug command's reply.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir
    Path run;

    @Test
    void modStartsWithItsPayloadsConfigsAndCommand() throws Exception {
        Session session = new Session(run);
        List<String> startup = session.host.output;
        assertTrue(startup.contains("log INFO: Sol's Damage Indicator initialized!"));
        // The regex needs a word id under the mod namespace and exactly one direction; any other
        // form is not counted.
        assertEquals(7, startup.stream().filter(l -> l.matches("payload solsdmghpindicator:\\w+ to the (client|server) \\(protocol 6, optional\\)")).count());
        assertFalse(startup.stream().anyMatch(l -> l.contains("Reordered")), "a new file is already in order");

        for (String file : List.of("solsdmghpindicator-client.toml", "solsdmghpindicator-server.toml")) {
            List<String> lines = Files.readAllLines(run.resolve("config").resolve(file));
            int options = 0;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).matches("\\t\\w+ = .+")) {
                    options++;
                    assertTrue(lines.get(i - 1).startsWith("\t#"), "comment above " + lines.get(i));
                }
            }
            assertEquals(14, options, file);
        }
        String server = Files.readString(run.resolve("config/solsdmghpindicator-server.toml"));
        // The eliteEntityRules check matches only the list's opening, so more entries may follow.
        assertTrue(server.contains("selectionMode = \"HIGHEST_DAMAGE\"") && server.contains("eliteEntityRules = [\"minecraft:warden\", \"*:elite_*\""));

        assertTrue(session.run("player Steve op", "cmd Steve solsdi debug")
                .contains("chat Steve: [SolsDI] Debug: IN TOP 5 (you are #1 with 4 fake players)"));
    }
}
