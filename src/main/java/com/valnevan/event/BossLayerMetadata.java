/*
 * Reads a boss's multi-layer health (total layers and layers left) from arbitrary objects by
 * reflection and exposes it as an immutable value. read tries the boss-info object first and the
 * entity second. readFrom looks up, once per class, an Accessor built from the first numeric field
 * or no-argument method whose name matches a known list, and caches a sentinel when nothing
 * matches. There are two name families: "bars" names, whose counts are shifted up by one layer,
 * and layer/life/phase names, whose layers multiply the health pool. Any reflection failure or
 * implausible value yields NONE.
 */
package com.valnevan.event;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BossLayerMetadata {

    /**
     * Cached in place of a missing accessor, because a ConcurrentHashMap cannot store null and a
     * null from computeIfAbsent would send the class through a full scan on every call.
     */
    private static final Object NO_ACCESSOR = new Object();
    private static final Map<Class<?>, Object> ACCESSOR_CACHE = new ConcurrentHashMap<>();

    /**
     * Checked before TOTAL_NAMES and REMAINING_NAMES; a type that matches both halves of this
     * family is read with countsExtraLayer set.
     */
    private static final String[] EXTRA_TOTAL_NAMES = {"totalBars", "maxBars", "getTotalBars", "getMaxBars"};
    private static final String[] EXTRA_REMAINING_NAMES = {"activeBars", "remainingBars", "barsRemaining", "getActiveBars", "getRemainingBars", "getBarsRemaining"};
    private static final String[] TOTAL_NAMES = {
            "totalLayers", "maxLayers", "healthLayers",
            "totalLives", "maxLives", "lifeCount",
            "totalPhases", "maxPhases", "phaseCount",
            "getTotalLayers", "getMaxLayers", "getHealthLayers",
            "getTotalLives", "getMaxLives", "getLifeCount",
            "getTotalPhases", "getMaxPhases", "getPhaseCount"
    };
    private static final String[] REMAINING_NAMES = {
            "remainingLayers", "activeLayers", "layersRemaining",
            "remainingLives", "livesRemaining", "currentLives",
            "remainingPhases", "phasesRemaining",
            "getRemainingLayers", "getActiveLayers", "getLayersRemaining",
            "getRemainingLives", "getLivesRemaining", "getCurrentLives",
            "getRemainingPhases", "getPhasesRemaining"
    };

    /**
     * Fallback meaning "no layer data": one layer of one, so getDamageProgressMaxHealth returns
     * maxHealth unchanged.
     */
    public static final BossLayerMetadata NONE = new BossLayerMetadata(1, 1, false);

    public final int totalLayers;
    public final int remainingLayers;
    public final boolean expandsHealthPool;

    private BossLayerMetadata(int totalLayers, int remainingLayers, boolean expandsHealthPool) {
        this.totalLayers = totalLayers;
        this.remainingLayers = remainingLayers;
        this.expandsHealthPool = expandsHealthPool;
    }

    /**
     * Scales the bar's max health to the whole pool when layers expand it, e.g. maxHealth 200 with
     * 3 layers gives 600; otherwise maxHealth is returned as is.
     */
    public float getDamageProgressMaxHealth(float maxHealth) {
        return expandsHealthPool ? maxHealth * totalLayers : maxHealth;
    }

    public static BossLayerMetadata read(Object bossInfo, Object entity, float currentHealth) {
        BossLayerMetadata metadata = readFrom(bossInfo, currentHealth);
        // The entity is only consulted when the boss-info object gives no usable layers; the
        // identity check against NONE works because every rejection returns that same instance.
        return metadata != NONE ? metadata : readFrom(entity, currentHealth);
    }

    private static BossLayerMetadata readFrom(Object source, float currentHealth) {
        if (source == null) return NONE;

        // One scan per runtime class; every later call with that class reuses the cached readers.
        Object cached = ACCESSOR_CACHE.computeIfAbsent(source.getClass(), BossLayerMetadata::findAccessor);
        if (cached == NO_ACCESSOR) return NONE;

        try {
            Accessor accessor = (Accessor) cached;
            int reportedTotal = accessor.total.read(source);
            int reportedRemaining = accessor.remaining.read(source);
            // The bars family adds one layer: a reported totalBars of 2 and activeBars of 1 become
            // total 3 and remaining 2.
            int total = accessor.countsExtraLayer ? reportedTotal + 1 : reportedTotal;
            // A dead boss has no layers left, whatever the source reports.
            int remaining = currentHealth <= 0.0F
                    ? 0
                    : accessor.countsExtraLayer ? reportedRemaining + 1 : reportedRemaining;
            // A single layer adds nothing beyond the plain bar, so it becomes NONE; a reported
            // remaining of -1 is allowed because the +1 shift can turn it into 0.
            if (total <= 1 || total > 1_000_000 || reportedRemaining < -1) return NONE;
            // remaining is clamped to 0..total, e.g. a reported 5 of 3 becomes 3.
            return new BossLayerMetadata(total, Math.max(0, Math.min(total, remaining)), accessor.expandsHealthPool);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return NONE;
        }
    }

    /**
     * Both readers must come from the same family; a bars total is never paired with a layers
     * remaining.
     */
    private static Object findAccessor(Class<?> type) {
        ValueReader total = findReader(type, EXTRA_TOTAL_NAMES);
        ValueReader remaining = findReader(type, EXTRA_REMAINING_NAMES);
        if (total != null && remaining != null) return new Accessor(total, remaining, true, false);
        total = findReader(type, TOTAL_NAMES);
        remaining = findReader(type, REMAINING_NAMES);
        if (total != null && remaining != null) return new Accessor(total, remaining, false, true);
        return NO_ACCESSOR;
    }

    /**
     * Every name is tried as a field before any is tried as a method, and within each pass the
     * first name in array order wins.
     */
    private static ValueReader findReader(Class<?> type, String[] names) {
        for (String name : names) {
            Field field = findField(type, name);
            if (field != null && isNumericType(field.getType())) {
                field.setAccessible(true);
                return new FieldReader(field);
            }
        }
        for (String name : names) {
            Method method = findMethod(type, name);
            if (method != null && isNumericType(method.getReturnType())) {
                method.setAccessible(true);
                return new MethodReader(method);
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        // Walks superclasses but stops before Object; the first declaration with the name decides,
        // and a static one ends the search with null instead of looking higher.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                return Modifier.isStatic(field.getModifiers()) ? null : field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> type, String name) {
        try {
            // getMethod finds public methods, including inherited and interface ones; the
            // declared-method walk below then covers non-public ones.
            Method method = type.getMethod(name);
            if (!Modifier.isStatic(method.getModifiers())) return method;
        } catch (NoSuchMethodException ignored) {
        }
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name);
                return Modifier.isStatic(method.getModifiers()) ? null : method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * Accepts integral primitives and any Number subtype, boxed Float and Double included, but not
     * primitive float or double.
     */
    private static boolean isNumericType(Class<?> type) {
        return type == byte.class || type == short.class || type == int.class || type == long.class || Number.class.isAssignableFrom(type);
    }

    private interface ValueReader {
        int read(Object source) throws ReflectiveOperationException;
    }

    private static final class FieldReader implements ValueReader {
        private final Field field;

        private FieldReader(Field field) {
            this.field = field;
        }

        @Override
        public int read(Object source) throws IllegalAccessException {
            Object value = field.get(source);
            // A null or non-Number value reads as 0; intValue narrows, so a long outside int range
            // does not keep its value.
            return value instanceof Number number ? number.intValue() : 0;
        }
    }

    private static final class MethodReader implements ValueReader {
        private final Method method;

        private MethodReader(Method method) {
            this.method = method;
        }

        @Override
        public int read(Object source) throws ReflectiveOperationException {
            Object value = method.invoke(source);
            return value instanceof Number number ? number.intValue() : 0;
        }
    }

    private static final class Accessor {
        private final ValueReader total;
        private final ValueReader remaining;
        private final boolean countsExtraLayer;
        private final boolean expandsHealthPool;

        private Accessor(ValueReader total, ValueReader remaining, boolean countsExtraLayer, boolean expandsHealthPool) {
            this.total = total;
            this.remaining = remaining;
            this.countsExtraLayer = countsExtraLayer;
            this.expandsHealthPool = expandsHealthPool;
        }
    }
}
