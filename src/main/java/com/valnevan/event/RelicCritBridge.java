/*
 * Reads a pending critical-hit multiplier for a player from another class's public static map,
 * which is found by name on first use. Each entry is removed as it is read, so a crit is consumed
 * once; 0 means no crit, or that the class is unavailable.
 */
package com.valnevan.event;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

public class RelicCritBridge {

    private static boolean initialized = false;
    private static boolean available = false;

    private static Field recentCritsField = null;
    private static Field multiplierField = null;

    public static float consumeCritMultiplier(UUID playerId) {
        if (!initialized) {
            initialize();
        }

        if (!available) {
            return 0.0f;
        }

        try {
            @SuppressWarnings("unchecked")
            Map<UUID, Object> critsMap = (Map<UUID, Object>) recentCritsField.get(null);

            Object critInfo = critsMap.remove(playerId);
            if (critInfo == null) {
                return 0.0f;
            }

            double multiplier = multiplierField.getDouble(critInfo);
            return (float) multiplier;

        } catch (Exception e) {
            return 0.0f;
        }
    }

    private static void initialize() {
        // Set before the lookup, so a missing class is not searched for again on later calls.
        initialized = true;

        try {
            Class<?> critHandler = Class.forName("com.solsrelic.handler.CritDamageHandler");
            // getField only finds public fields; recentCrits is read with a null target, so it
            // must be static.
            recentCritsField = critHandler.getField("recentCrits");

            Class<?> critInfoClass = Class.forName("com.solsrelic.handler.CritDamageHandler$CritInfo");
            multiplierField = critInfoClass.getField("multiplier");

            available = true;
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            available = false;
        }
    }
}
