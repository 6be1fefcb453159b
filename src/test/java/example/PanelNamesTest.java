package example;

import static example.Session.find;
import static example.Session.get;
import static example.Session.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelNamesTest {
    @TempDir
    Path run;

    @Test
    void panelNamesCustomModdedAndLongMobs() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "mob Knight othermod:elite_knight 30", "look Knight", "render", "sleep 200");
        var frame = session.render();
        assertTrue(find(frame, "Elite Knight").isPresent() && find(frame, "§c♥ §r30 / 30").isPresent());

        session.run("rename Knight §bSir Knight");
        // §b maps to AQUA, whose colour in ChatFormatting is 0x55FFFF.
        assertEquals(0x55FFFF, rgb(get(session.render(), "§bSir Knight")));

        session.run("rename Knight The Unbelievably Enormous And Terrifying Knight Of The Northern Wastes Beyond The Sea");
        frame = session.render();
        var first = frame.stream().filter(s -> s.text().startsWith("The Unbelievably")).findFirst().orElseThrow();
        var second = frame.stream().filter(s -> s.text().endsWith("Sea")).findFirst().orElseThrow();
        assertTrue(first != second && second.y() == first.y() + 10 && !first.text().endsWith("Sea"), "wrapped onto a second line");
    }
}
