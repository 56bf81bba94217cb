/*
 * Stand-in for NeoForge's ModConfigSpec on Night Config: sections, keys, comments, defaults and
 * ranges. load() writes missing keys with their defaults and corrects invalid or out-of-range values
 * to the default, as NeoForge does; set() changes the value in memory and save() writes the file.
 */
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() { return file != null; }

    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig c = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        c.load();
        boolean fix = false;
        for (ConfigValue<?> v : values) {
            Object raw = c.get(v.path);
            if (raw == null || !v.valid.test(raw)) {
                c.set(v.path, v.storedDefault());
                fix = true;
            }
            c.setComment(v.path, " " + v.comment);
        }
        if (fix) c.save();
        file = c;
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder push(String name) { section.add(name); return this; }

        public Builder pop() { section.remove(section.size() - 1); return this; }

        public Builder comment(String text) { comment = text; return this; }

        private <V extends ConfigValue<?>> V add(V v) { values.add(v); comment = ""; return v; }

        private List<String> path(String key) {
            List<String> p = new ArrayList<>(section);
            p.add(key);
            return p;
        }

        public BooleanValue define(String key, boolean def) {
            return add(new BooleanValue(path(key), comment, def));
        }

        public IntValue defineInRange(String key, int def, int min, int max) {
            return add(new IntValue(path(key), comment, def, min, max));
        }

        public DoubleValue defineInRange(String key, double def, double min, double max) {
            return add(new DoubleValue(path(key), comment, def, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E def) {
            return add(new EnumValue<>(path(key), comment, def));
        }

        public ModConfigSpec build() { return new ModConfigSpec(new ArrayList<>(values)); }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        final T def;
        final Predicate<Object> valid;
        private final Function<Object, T> read;
        ModConfigSpec spec;

        ConfigValue(List<String> path, String comment, T def, Predicate<Object> valid, Function<Object, T> read) {
            this.path = path;
            this.comment = comment;
            this.def = def;
            this.valid = valid;
            this.read = read;
        }

        Object store(T value) { return value; }

        Object storedDefault() { return store(def); }

        public T get() {
            if (spec == null || spec.file == null) throw new IllegalStateException("config not loaded: " + path);
            return read.apply(spec.file.get(path));
        }

        public void set(T value) { spec.file.set(path, store(value)); }

        public void save() { spec.file.save(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean def) {
            super(path, comment, def, o -> o instanceof Boolean, o -> (Boolean) o);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int def, int min, int max) {
            super(path, comment, def, o -> o instanceof Number n && n.doubleValue() == n.intValue()
                    && n.intValue() >= min && n.intValue() <= max, o -> ((Number) o).intValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double def, double min, double max) {
            super(path, comment, def, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    o -> ((Number) o).doubleValue());
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, String comment, E def) {
            // Names must match in case exactly here, so a lowercase spelling of a constant is
            // replaced by the default on load; NeoForge's defineEnum accepts any case by default.
            super(path, comment, def, o -> {
                try {
                    Enum.valueOf(def.getDeclaringClass(), o.toString());
                    return true;
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }, o -> Enum.valueOf(def.getDeclaringClass(), o.toString()));
        }

        @Override
        Object store(E value) { return value.name(); }
    }
}
