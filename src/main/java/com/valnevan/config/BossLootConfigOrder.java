/*
 * Reorders the keys of the "bossloot" section of a night-config CommentedConfig. Options named in
 * OPTION_ORDER come first, in that sequence, and any other keys follow in their current relative
 * order. It returns false and changes nothing when the root is null, the section is missing or not
 * a CommentedConfig, or the keys are already in order. Otherwise it swaps in a reordered copy of
 * the section and returns true.
 */
package com.valnevan.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BossLootConfigOrder {
    private static final List<String> OPTION_ORDER = Arrays.asList(
            "enabled",
            "selectionMode",
            "eligibleTopRanks",
            "minimumDamage",
            "minimumDamageSharePercent",
            "maxWinnerDistance",
            "deliverToInventory",
            "eliteMinimumMaxHealth",
            "eliteEntityRules",
            "excludedEntityRules"
    );

    private BossLootConfigOrder() {
    }

    public static boolean reorder(CommentedConfig rootConfig) {
        if (rootConfig == null) {
            return false;
        }

        Object sectionValue = rootConfig.get("bossloot");
        if (!(sectionValue instanceof CommentedConfig currentSection)) {
            return false;
        }

        Map<String, Object> currentValues = currentSection.valueMap();
        List<String> currentKeys = new ArrayList<>(currentValues.keySet());
        List<String> orderedKeys = new ArrayList<>();
        for (String key : OPTION_ORDER) {
            if (currentValues.containsKey(key)) {
                orderedKeys.add(key);
            }
        }
        // Keys not in OPTION_ORDER keep their relative order. For example, [minimumDamage, extra,
        // enabled] becomes [enabled, minimumDamage, extra].
        for (String key : currentKeys) {
            if (!orderedKeys.contains(key)) {
                orderedKeys.add(key);
            }
        }
        if (currentKeys.equals(orderedKeys)) {
            return false;
        }

        Map<String, Object> orderedValues = new LinkedHashMap<>();
        // The comments are copied before the rebuild so they can be reapplied to the new section
        // after its value map is cleared.
        Map<String, String> comments = new LinkedHashMap<>(currentSection.commentMap());
        for (String key : orderedKeys) {
            orderedValues.put(key, currentValues.get(key));
        }

        // A LinkedHashMap-backed copy keeps the insertion order from putAll, which is what makes
        // the new key order stick.
        CommentedConfig orderedSection = CommentedConfig.copy(currentSection, LinkedHashMap::new);
        orderedSection.valueMap().clear();
        orderedSection.valueMap().putAll(orderedValues);
        for (Map.Entry<String, String> comment : comments.entrySet()) {
            orderedSection.setComment(comment.getKey(), comment.getValue());
        }
        rootConfig.set("bossloot", orderedSection);
        return true;
    }
}
