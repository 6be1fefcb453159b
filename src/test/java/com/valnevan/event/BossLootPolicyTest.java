/*
 * Checks how selectIndex picks a loot recipient from per-candidate damage and a roll in each mode,
 * and that wildcard patterns must match the whole id, with * for any run and ? for one character.
 */
package com.valnevan.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BossLootPolicyTest {
    @Test
    void eachModeWeighsTheCandidatesItsOwnWay() {
        // Weighted by damage, 300 of 400 puts the split at 0.75, and the zero-damage candidate
        // never wins. Weighted by rank 3:2:1, the bounds fall at 0.5 and 0.833. Random eligible
        // includes the third candidate. With no damage at all the result is -1.
        List<Float> damages = List.of(300f, 100f, 0f);
        assertEquals(0, BossLootPolicy.selectIndex("HIGHEST_DAMAGE", damages, 0.99));
        assertEquals(0, BossLootPolicy.selectIndex("WEIGHTED_DAMAGE", damages, 0.74));
        assertEquals(1, BossLootPolicy.selectIndex("WEIGHTED_DAMAGE", damages, 0.76));
        assertEquals(1, BossLootPolicy.selectIndex("WEIGHTED_DAMAGE", damages, 0.99), "no damage, no chance");
        assertEquals(0, BossLootPolicy.selectIndex("WEIGHTED_RANK", damages, 0.49));
        assertEquals(1, BossLootPolicy.selectIndex("WEIGHTED_RANK", damages, 0.51));
        assertEquals(2, BossLootPolicy.selectIndex("WEIGHTED_RANK", damages, 0.84));
        assertEquals(2, BossLootPolicy.selectIndex("RANDOM_ELIGIBLE", damages, 0.67));
        assertEquals(-1, BossLootPolicy.selectIndex("WEIGHTED_DAMAGE", List.of(0f, 0f), 0.5));
    }

    @Test
    void wildcardsMatchWholeIds() {
        assertTrue(BossLootPolicy.wildcardMatches("othermod:boss_1", "*:boss_?"));
        assertFalse(BossLootPolicy.wildcardMatches("othermod:boss_12", "*:boss_?"));
        assertTrue(BossLootPolicy.wildcardMatches("othermod:ice_elite", "*:*_elite"));
        assertFalse(BossLootPolicy.wildcardMatches("othermod:elite_knight", "*:*_elite"));
    }
}
