/*
 * Checks that loading a server config whose [bossloot] table lists three options out of order
 * rewrites the file with all ten options of that table in a fixed order. Each option must keep the
 * value that was written and the comment line placed above it. The file is written before the
 * Session is built. The test then looks for the reorder log line in the host output and scans the
 * rewritten file.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigOrderTest {
    @TempDir
    Path run;

    @Test
    void bossLootOptionsAreReorderedWithTheirValuesAndComments() throws Exception {
        // The file has to exist before the Session is constructed, because the rewrite is checked
        // straight after construction with no further commands.
        Path file = run.resolve("config/solsdmghpindicator-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                [bossloot]
                \teliteEntityRules = ["minecraft:warden", "custom:thing"]
                \tdeliverToInventory = false
                \tselectionMode = "WEIGHTED_RANK"
                """);
        Session session = new Session(run);
        assertTrue(session.host.output.contains("log INFO: Reordered boss-loot config options into their documented order."));

        List<String> lines = Files.readAllLines(file);
        List<String> keys = new ArrayList<>();
        // Only the lines after the [bossloot] header are scanned, and the scan stops at the next
        // table header, so keys from other tables are not collected.
        for (String line : lines.subList(lines.indexOf("[bossloot]") + 1, lines.size())) {
            if (line.startsWith("[")) break;
            // Only tab-indented "key = value" lines count. Comment lines start with a tab and then
            // '#', which the \w+ pattern does not match.
            if (line.matches("\\t\\w+ = .+")) keys.add(line.trim().split(" ")[0]);
        }
        assertEquals(List.of("enabled", "selectionMode", "eligibleTopRanks", "minimumDamage", "minimumDamageSharePercent",
                "maxWinnerDistance", "deliverToInventory", "eliteMinimumMaxHealth", "eliteEntityRules", "excludedEntityRules"), keys);
        int rules = lines.indexOf("\teliteEntityRules = [\"minecraft:warden\", \"custom:thing\"]");
        // The line just above the moved option must be its comment, which shows that a comment
        // moves together with its option.
        assertTrue(lines.get(rules - 1).startsWith("\t#Additional entities that should use boss/elite loot allocation."));
        assertTrue(lines.contains("\tselectionMode = \"WEIGHTED_RANK\"") && lines.contains("\tdeliverToInventory = false"));
    }
}
