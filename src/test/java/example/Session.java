package example;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics.DrawnString;

/** A GameHost session for a test: runs scenario lines and reads what a render drew. */
class Session {
    final GameHost host;

    Session(Path runDir) throws Exception {
        host = new GameHost(runDir);
    }

    /** Runs the lines in order; returns all they printed. */
    List<String> run(String... lines) throws Exception {
        List<String> printed = new ArrayList<>();
        // Output is kept in line order, so a caller can find one line among all of them.
        for (String line : lines) printed.addAll(host.run(line));
        return printed;
    }

    /**
     * Draws a new frame and returns the strings of that frame.
     */
    List<DrawnString> render() throws Exception {
        host.run("render");
        return host.lastFrame.strings;
    }

    /** The last draw of that exact text (the visible one after its shadow or outline draws). */
    static Optional<DrawnString> find(List<DrawnString> frame, String text) {
        DrawnString found = null;
        for (DrawnString s : frame) {
            if (s.text().equals(text)) found = s;
        }
        return Optional.ofNullable(found);
    }

    static DrawnString get(List<DrawnString> frame, String text) {
        // The failure lists every text that was drawn, so a missing string shows what came out
        // instead.
        return find(frame, text).orElseThrow(() -> new AssertionError("\"" + text + "\" not drawn in " + texts(frame)));
    }

    static List<String> texts(List<DrawnString> frame) {
        List<String> texts = new ArrayList<>();
        frame.forEach(s -> texts.add(s.text()));
        return texts;
    }

    static float centreX(DrawnString s) {
        // Width in font pixels times the pose scale, halved; for example "Hi" at x 10 and scale 2
        // gives 10 + 12 * 2 / 2 = 22.
        return s.x() + new Font().width(s.text()) * s.scale() / 2;
    }

    static int rgb(DrawnString s) {
        // Drops the alpha byte, so 0xFF55FFFF gives 0x55FFFF.
        return s.color() & 0xFFFFFF;
    }
}
