/*
 * Picks a loot winner from rank-ordered damage totals, matches ids against '?' and '*' patterns,
 * and decides whether health alone makes an entity eligible. Every method is static and keeps no
 * state.
 */
package com.valnevan.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure winner-selection rules for boss loot policies.
 */
final class BossLootPolicy {

    private BossLootPolicy() {
    }

    /**
     * Returns the chosen index, or -1 for empty input or when no weight is positive.
     * HIGHEST_DAMAGE takes index 0, so the list is read in rank order. With WEIGHTED_RANK and
     * three entries, the weights are 3, 2 and 1; a roll of 0.6 becomes 3.6, subtracting 3 leaves
     * 0.6, subtracting 2 goes negative, so index 1 wins. Unknown modes give everyone weight 1.
     */
    static int selectIndex(String mode, List<Float> damages, double unitRoll) {
        if (damages == null || damages.isEmpty()) {
            return -1;
        }

        if ("HIGHEST_DAMAGE".equals(mode)) {
            return 0;
        }

        double[] weights = new double[damages.size()];
        double totalWeight = 0.0;

        for (int i = 0; i < damages.size(); i++) {
            // Null entries count as zero damage; in WEIGHTED_DAMAGE, negative and non-finite
            // amounts also weigh 0.
            float damage = damages.get(i) != null ? damages.get(i) : 0.0f;
            if ("WEIGHTED_DAMAGE".equals(mode)) {
                weights[i] = Float.isFinite(damage) ? Math.max(0.0, damage) : 0.0;
            } else if ("WEIGHTED_RANK".equals(mode)) {
                weights[i] = damages.size() - i;
            } else {
                weights[i] = 1.0;
            }
            totalWeight += weights[i];
        }

        if (totalWeight <= 0.0 || !Double.isFinite(totalWeight)) {
            return -1;
        }

        double normalizedRoll = Double.isFinite(unitRoll) ? unitRoll : 0.0;
        // Clamping below 1.0 keeps roll under totalWeight, so the loop normally returns; the final
        // return covers rounding.
        normalizedRoll = Math.max(0.0, Math.min(Math.nextDown(1.0), normalizedRoll));
        double roll = normalizedRoll * totalWeight;
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0.0) {
                return i;
            }
        }
        return weights.length - 1;
    }

    /**
     * Greedy match with backtracking to the last '*': on a mismatch, the star absorbs one more
     * value character and matching resumes just after it. '?' matches exactly one character, and
     * matching is case-sensitive.
     */
    static boolean wildcardMatches(String value, String pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        int valueIndex = 0;
        int patternIndex = 0;
        int starIndex = -1;
        int retryValueIndex = -1;

        while (valueIndex < value.length()) {
            if (patternIndex < pattern.length()
                    && (pattern.charAt(patternIndex) == '?'
                    || pattern.charAt(patternIndex) == value.charAt(valueIndex))) {
                valueIndex++;
                patternIndex++;
                continue;
            }
            if (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
                starIndex = patternIndex++;
                retryValueIndex = valueIndex;
                continue;
            }
            if (starIndex < 0) {
                return false;
            }
            patternIndex = starIndex + 1;
            retryValueIndex++;
            valueIndex = retryValueIndex;
        }

        // Trailing stars match the empty remainder of the value.
        while (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
            patternIndex++;
        }
        return patternIndex == pattern.length();
    }

    static boolean isHealthFallbackEligible(String entityId, double maxHealth, double threshold) {
        // Ids starting with "minecraft:" are never eligible, and the threshold must be finite and
        // positive.
        return entityId != null
                && !entityId.startsWith("minecraft:")
                && Double.isFinite(maxHealth)
                && Double.isFinite(threshold)
                && threshold > 0.0
                && maxHealth >= threshold;
    }

    /**
     * Returns the primary first, then the others in ascending order: primary 2 of 4 gives [2, 0,
     * 1, 3]; an out-of-range primary gives an empty list.
     */
    static List<Integer> fallbackOrder(int primaryIndex, int candidateCount) {
        List<Integer> order = new ArrayList<>();
        if (candidateCount <= 0 || primaryIndex < 0 || primaryIndex >= candidateCount) {
            return order;
        }

        order.add(primaryIndex);
        for (int i = 0; i < candidateCount; i++) {
            if (i != primaryIndex) {
                order.add(i);
            }
        }
        return order;
    }
}
