// Stand-in for Sol's Relic System: the crits it recorded per player, which RelicCritBridge reads and consumes.
package com.solsrelic.handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CritDamageHandler {
    public static Map<UUID, CritInfo> recentCrits = new ConcurrentHashMap<>();

    public static class CritInfo {
        public double multiplier;

        public CritInfo(double multiplier) {
            this.multiplier = multiplier;
        }
    }
}
