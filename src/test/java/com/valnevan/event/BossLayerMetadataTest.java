/*
 * Checks how BossLayerMetadata.read counts a boss's layers from an event with extra bars, or from
 * a boss with lives, given its current health. Bars add the base bar and keep the health pool as
 * is. Lives multiply the damage-progress max health. Zero health leaves no layer, and a single
 * life gives the shared NONE value.
 */
package com.valnevan.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BossLayerMetadataTest {
    /**
     * With 2 extra bars and 1 active, the test expects 3 total and 2 remaining layers, the base
     * bar counted in both.
     */
    static class BarsEvent {
        int totalBars = 2;
        int activeBars = 1;
    }

    static class LivesBoss {
        private final int totalLives;
        private final int remainingLives = 2;

        LivesBoss(int totalLives) {
            this.totalLives = totalLives;
        }
    }

    @Test
    void extraBarsAndLivesAreReadTheirOwnWay() {
        BossLayerMetadata bars = BossLayerMetadata.read(new BarsEvent(), new LivesBoss(4), 10f);
        assertEquals(3, bars.totalLayers, "bars count the base bar too");
        assertEquals(2, bars.remainingLayers);
        assertFalse(bars.expandsHealthPool);
        assertEquals(100f, bars.getDamageProgressMaxHealth(100f));

        // Without bars, 4 lives turn 100 max health into a 400 damage-progress pool.
        BossLayerMetadata lives = BossLayerMetadata.read(new Object(), new LivesBoss(4), 10f);
        assertEquals(4, lives.totalLayers);
        assertTrue(lives.expandsHealthPool);
        assertEquals(400f, lives.getDamageProgressMaxHealth(100f));
        assertEquals(0, BossLayerMetadata.read(null, new LivesBoss(4), 0f).remainingLayers, "a dead boss has no layer left");
        assertSame(BossLayerMetadata.NONE, BossLayerMetadata.read(null, new LivesBoss(1), 10f), "one life is no layering");
    }
}
