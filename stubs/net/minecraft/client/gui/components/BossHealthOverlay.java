// Stand-in for Minecraft: the client's boss bars, kept in the private field events; render draws the plain vanilla bars.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.BossEvent;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** A boss bar packet: add or update the client's copy. */
    public void update(BossEvent event) {
        events.put(event.getId(), new LerpingBossEvent(event.getId(), event.getName(), event.getProgress(), event.getColor()));
    }

    public void remove(UUID id) {
        events.remove(id);
    }

    public void reset() {
        events.clear();
    }

    public void render(GuiGraphics guiGraphics) {
        int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int y = 12;
        for (LerpingBossEvent event : events.values()) {
            int x = screenWidth / 2 - 91;
            // One fixed colour for every bar; Minecraft draws each bar's own colour.
            guiGraphics.fill(x, y, x + (int) (182 * event.getProgress()), y + 5, 0xFFAA00AA);
            int nameWidth = Minecraft.getInstance().font.width(event.getName());
            guiGraphics.drawString(Minecraft.getInstance().font, event.getName(), screenWidth / 2 - nameWidth / 2, y - 9, 0xFFFFFFFF);
            y += 19;
        }
    }
}
