// Stand-in for Forge's ForgeConfigSpec (net.minecraftforge.common): typed config values with defaults, checked and stored in a night-config TOML file.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import net.minecraftforge.fml.loading.FMLEnvironment;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> levelComments;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> levelComments) {
        this.values = values;
        this.levelComments = levelComments;
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    /** Takes the loaded file: wrong or missing values are set to their defaults (numbers out of range clamped). */
    public void setConfig(CommentedConfig config) {
        // Forge saves the file after correcting it and accepts null, but this stub saves nothing
        // here, and null throws in correct.
        correct(config);
        this.childConfig = config;
    }

    /** @return how many entries were added, fixed or removed */
    public int correct(CommentedConfig config) {
        int changed = 0;
        Set<List<String>> known = new HashSet<>();
        for (Map.Entry<List<String>, String> level : levelComments.entrySet()) {
            known.add(level.getKey());
        }
        for (ConfigValue<?> v : values) {
            known.add(v.path);
            for (int i = 1; i < v.path.size(); i++) known.add(v.path.subList(0, i));
            Object raw = config.get(v.path);
            if (!v.test(raw)) {
                config.set(v.path, v.correct(raw));
                changed++;
            }
            if (v.comment != null && !v.comment.equals(config.getComment(v.path))) {
                config.setComment(v.path, v.comment);
            }
        }
        for (Map.Entry<List<String>, String> level : levelComments.entrySet()) {
            if (config.get(level.getKey()) instanceof CommentedConfig
                    && !level.getValue().equals(config.getComment(level.getKey()))) {
                config.setComment(level.getKey(), level.getValue());
            }
        }
        changed += removeUnknown(config, new ArrayList<>(), known);
        return changed;
    }

    private static int removeUnknown(UnmodifiableConfig config, List<String> prefix, Set<List<String>> known) {
        int removed = 0;
        for (String key : new ArrayList<>(config.valueMap().keySet())) {
            List<String> path = new ArrayList<>(prefix);
            path.add(key);
            Object value = config.valueMap().get(key);
            if (!known.contains(path)) {
                ((com.electronwill.nightconfig.core.Config) config).remove(Collections.singletonList(key));
                removed++;
            } else if (value instanceof UnmodifiableConfig sub) {
                removed += removeUnknown(sub, path, known);
            }
        }
        return removed;
    }

    public void save() {
        if (childConfig instanceof FileConfig file) file.save();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            if (comment != null) {
                levelComments.put(new ArrayList<>(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String path, V value, String extraComment) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            value.path = Collections.unmodifiableList(full);
            String text = comment;
            if (extraComment != null) text = text == null ? extraComment : text + "\n" + extraComment;
            value.comment = text;
            comment = null;
            values.add(value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue), null);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(path, new ConfigValue<>(defaultValue, o -> o != null && defaultValue.getClass().isInstance(o)), null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            String range = max == Integer.MAX_VALUE ? "> " + min : min == Integer.MIN_VALUE ? "< " + max : min + " ~ " + max;
            return add(path, new IntValue(defaultValue, min, max), "Range: " + range);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            String range = max == Double.MAX_VALUE ? "> " + min : min == -Double.MAX_VALUE ? "< " + max : min + " ~ " + max;
            return add(path, new DoubleValue(defaultValue, min, max), "Range: " + range);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            String allowed = Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .map(Enum::name).collect(Collectors.joining(", "));
            return add(path, new EnumValue<>(defaultValue), "Allowed Values: " + allowed);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                       Predicate<Object> elementValidator) {
            return add(path, new ListValue<T>(defaultValue, elementValidator), null);
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(levelComments));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> {
        List<String> path;
        String comment;
        ForgeConfigSpec spec;
        private final T defaultValue;
        private final Predicate<Object> validator;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public T get() {
            Objects.requireNonNull(spec, "Cannot get config value before spec is built");
            if (spec.childConfig == null) {
                if (!FMLEnvironment.production) {
                    throw new IllegalStateException("Cannot get config value before config is loaded.");
                }
                return defaultValue;
            }
            // A missing entry yields null here, and a NullPointerException for number values,
            // where Forge returns the default instead.
            return getRaw(spec.childConfig.get(path));
        }

        @SuppressWarnings("unchecked")
        protected T getRaw(Object raw) {
            return (T) raw;
        }

        /** The form the value takes in the TOML file. */
        protected Object toStored(T value) {
            return value;
        }

        boolean test(Object raw) {
            return validator.test(raw);
        }

        Object correct(Object raw) {
            return toStored(defaultValue);
        }

        public void set(T value) {
            Objects.requireNonNull(spec.childConfig, "Cannot set config value without assigned Config object present");
            spec.childConfig.set(path, toStored(value));
        }

        public void save() {
            Objects.requireNonNull(spec.childConfig, "Cannot save config value without assigned Config object present");
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            // Only a Boolean passes in this stub, while Forge's boolean check also accepts the
            // strings true and false in any case.
            super(defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            // Any whole Number in range passes here, and correct clamps whole numbers of any type,
            // while Forge's range check accepts only an Integer and resets other types to the
            // default.
            super(defaultValue, o -> o instanceof Number n && n.longValue() == n.doubleValue()
                    && n.longValue() >= min && n.longValue() <= max);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Integer getRaw(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        Object correct(Object raw) {
            if (raw instanceof Number n && n.longValue() == n.doubleValue()) {
                return (int) Math.max(min, Math.min(max, n.longValue()));
            }
            return getDefault();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(double defaultValue, double min, double max) {
            // Any Number in range passes here, where Forge's range check accepts only a Double and
            // resets other types to the default.
            super(defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Double getRaw(Object raw) {
            return ((Number) raw).doubleValue();
        }

        @Override
        Object correct(Object raw) {
            if (raw instanceof Number n && !Double.isNaN(n.doubleValue())) {
                return Math.max(min, Math.min(max, n.doubleValue()));
            }
            return getDefault();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(T defaultValue) {
            super(defaultValue, null);
            this.type = defaultValue.getDeclaringClass();
        }

        private T parse(Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw instanceof String s) {
                for (T c : type.getEnumConstants()) {
                    if (c.name().equalsIgnoreCase(s)) return c;
                }
            }
            return null;
        }

        @Override
        boolean test(Object raw) {
            return parse(raw) != null;
        }

        @Override
        protected T getRaw(Object raw) {
            return parse(raw);
        }

        @Override
        protected Object toStored(T value) {
            return value.name();
        }
    }

    private static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            super(defaultValue, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator));
            this.elementValidator = elementValidator;
        }

        @Override
        protected Object toStored(List<? extends T> value) {
            return new ArrayList<>(value);
        }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof List<?> l)) return toStored(getDefault());
            return l.stream().filter(elementValidator).collect(Collectors.toCollection(ArrayList::new));
        }
    }
}
