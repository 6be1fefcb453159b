// Stand-in for NeoForge: a config specification built in code; it corrects a loaded file and its values read that file by dotted path.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private ILoadedConfig loadedConfig;

    @Override
    public boolean correct(CommentedConfig config) {
        // Keys in the file that no value defines stay here, whereas NeoForge's correction removes
        // them.
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            Object corrected = value.corrector.apply(raw);
            if (corrected != raw) {
                config.set(value.path, corrected);
                changed = true;
            }
            changed |= setComment(config, value.path, value.comment);
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            changed |= setComment(config, section.getKey(), section.getValue());
        }
        return changed;
    }

    private static boolean setComment(CommentedConfig config, List<String> path, String comment) {
        if (comment == null || comment.equals(config.getComment(path))) return false;
        config.setComment(path, comment);
        return true;
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        loadedConfig = config;
    }

    /** A number clamped into its range, or the default when it is not a number. */
    private static Object inRange(Object raw, double min, double max, Object defaultValue, Function<Double, Object> box) {
        if (!(raw instanceof Number number)) return defaultValue;
        Object clamped = box.apply(Math.max(min, Math.min(max, number.doubleValue())));
        return clamped.equals(raw) ? raw : clamped;
    }

    public static class ConfigValue<T> {
        private final ModConfigSpec spec;
        private final List<String> path;
        private final String comment;
        private final Function<Object, Object> corrector;
        private final Function<Object, T> reader;

        ConfigValue(ModConfigSpec spec, List<String> path, String comment,
                    Function<Object, Object> corrector, Function<Object, T> reader) {
            this.spec = spec;
            this.path = path;
            this.comment = comment;
            this.corrector = corrector;
            this.reader = reader;
            spec.values.add(this);
        }

        public T get() {
            if (spec.loadedConfig == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return reader.apply(spec.loadedConfig.config().get(path));
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec spec, List<String> path, String comment, boolean defaultValue) {
            super(spec, path, comment, raw -> raw instanceof Boolean ? raw : defaultValue, raw -> (Boolean) raw);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec spec, List<String> path, String comment, int defaultValue, int min, int max) {
            super(spec, path, comment, raw -> inRange(raw, min, max, defaultValue, d -> (int) d.doubleValue()),
                    raw -> ((Number) raw).intValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ModConfigSpec spec, List<String> path, String comment, double defaultValue, double min, double max) {
            super(spec, path, comment, raw -> inRange(raw, min, max, defaultValue, d -> d), raw -> ((Number) raw).doubleValue());
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(ModConfigSpec spec, List<String> path, String comment, T defaultValue) {
            super(spec, path, comment,
                    raw -> Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).anyMatch(c -> c.name().equals(raw))
                            ? raw : defaultValue.name(),
                    raw -> Enum.valueOf(defaultValue.getDeclaringClass(), (String) raw));
        }
    }

    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            if (pendingComment != null) spec.sectionComments.put(List.copyOf(currentPath), takeComment());
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /**
         * The name is used as one key here; NeoForge splits a dotted name into nested keys.
         */
        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return new BooleanValue(spec, path(name), takeComment(), defaultValue);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return new IntValue(spec, path(name), takeComment(), defaultValue, min, max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return new DoubleValue(spec, path(name), takeComment(), defaultValue, min, max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return new EnumValue<>(spec, path(name), takeComment(), defaultValue);
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                            Predicate<Object> elementValidator) {
            return new ConfigValue<>(spec, path(name), takeComment(),
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator) ? raw : new ArrayList<>(defaultValue),
                    raw -> (List<? extends T>) raw);
        }

        public ModConfigSpec build() {
            return spec;
        }
    }
}
