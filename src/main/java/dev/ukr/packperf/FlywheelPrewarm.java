package dev.ukr.packperf;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.LightShader;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.MaterialShaders;
import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.compile.PipelineCompiler;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.FogShaders;
import dev.engine_room.flywheel.lib.material.LightShaders;
import dev.engine_room.flywheel.lib.material.SimpleLightShader;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.material.SimpleMaterialShaders;
import dev.engine_room.flywheel.lib.material.StandardMaterialShaders;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.leonx.irisflw.backend.IrisInstancingPrograms;

/**
 * Remembers which Flywheel shader programs were used and compiles them again, a few per tick, once a
 * new set of Iris instancing programs is in place — so their first use does not stall a frame.
 *
 * <p>Keys are written one per line to a file in the config directory, using the names registered
 * below for built-in instance types, light shaders and material shaders.
 */
public final class FlywheelPrewarm {
    private static final Logger LOG = LoggerFactory.getLogger("packperf");
    /**
     * record stops adding once KNOWN holds this many; load() reads every valid line regardless.
     */
    private static final int MAX_KEYS = 400;
    /** Programs built per client tick, so a long list does not all compile in one frame. */
    private static final int PER_TICK = 2;
    /** Ticks to wait after a new set of programs appears before building any. */
    private static final int START_DELAY_TICKS = 60;

    /**
     * SEEN detects duplicates with the record's component-wise equals and hashCode, so a parsed
     * key matches a recorded one only if its type, light and shader objects compare equal.
     */
    private record Key(InstanceType<?> type, ContextShader ctx, LightShader light, MaterialShaders shaders,
                       boolean cutout, PipelineCompiler.OitMode oit, boolean shadow) {}

    // --- identity singletons ---
    private static final Map<Object, String> NAMES = new IdentityHashMap<>();
    private static final Map<String, InstanceType<?>> TYPES = new HashMap<>();
    private static final Map<String, LightShader> LIGHTS = new HashMap<>();
    private static final Map<String, MaterialShaders> SHADERS = new HashMap<>();

    private static final List<Key> KNOWN = new ArrayList<>();
    private static final Set<Key> SEEN = new HashSet<>();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("packperf-flywheel-programs.txt");

    private static void type(String n, InstanceType<?> v) { TYPES.put(n, v); NAMES.put(v, n); }
    /** Pulls Flywheel-API InstanceType constants from an addon class by reflection, keyed by vertex shader. */
    private static void addonTypes(String className) {
        try {
            Class<?> c = Class.forName(className);
            for (var f : c.getFields()) {
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                if (!InstanceType.class.isAssignableFrom(f.getType())) continue;
                InstanceType<?> t = (InstanceType<?>) f.get(null);
                if (t != null && t.vertexShader() != null) type("T:" + t.vertexShader(), t);
            }
        } catch (Throwable t) {
            // the addon is not installed or not readable — its instance types will simply not be prewarmed
        }
    }

    private static void light(String n, LightShader v) { LIGHTS.put(n, v); NAMES.put(v, n); }
    private static void shaders(String n, MaterialShaders v) { SHADERS.put(n, v); NAMES.put(v, n); }

    static {
        type("TRANSFORMED", InstanceTypes.TRANSFORMED);
        type("POSED", InstanceTypes.POSED);
        type("ORIENTED", InstanceTypes.ORIENTED);
        type("SHADOW", InstanceTypes.SHADOW);
        light("SMOOTH_WHEN_EMBEDDED", LightShaders.SMOOTH_WHEN_EMBEDDED);
        light("SMOOTH", LightShaders.SMOOTH);
        light("FLAT", LightShaders.FLAT);
        shaders("DEFAULT", StandardMaterialShaders.DEFAULT);
        shaders("WIREFRAME", StandardMaterialShaders.WIREFRAME);
        shaders("LINE", StandardMaterialShaders.LINE);
        // Create keeps its own instance types in AllInstanceTypes rather than in InstanceTypes.
        addonTypes("com.simibubi.create.foundation.render.AllInstanceTypes");
        shaders("GLINT", StandardMaterialShaders.GLINT);
        // Must stay last in this block so every name is registered before parse looks it up;
        // KNOWN, SEEN and FILE sit above it because static initializers run in textual order.
        load();
    }

    private static void load() {
        try {
            if (!Files.exists(FILE)) return;
            for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) {
                Key k = parse(line.trim());
                // Repeated lines collapse to one key, and SEEN also stops record from appending a
                // key loaded here.
                if (k != null && SEEN.add(k)) KNOWN.add(k);
            }
        } catch (Throwable t) {
            LOG.warn("[packperf] could not read {}: {}", FILE.getFileName(), t.toString());
        }
    }

    /**
     * Has no initializer: it is declared after the static block that runs load(), and an explicit
     * "= 0" would run afterwards and wipe the count.
     */
    private static int skippedOnLoad; // stored program keys whose shaders/types no longer exist

    private static Key parse(String line) {
        String[] p = line.split("\\|");
        // Fields are type, context, light, shaders, cutout, OIT mode and shadow. A blank or
        // malformed line has a different count and is ignored.
        if (p.length != 7) return null;
        try {
            var type = TYPES.get(p[0]);
            // named shaders when known, otherwise "kind:<resourceLocation>" for custom lights and materials
            LightShader light = p[2].startsWith("L:")
                ? new SimpleLightShader(net.minecraft.resources.ResourceLocation.parse(p[2].substring(2)))
                : LIGHTS.get(p[2]);
            MaterialShaders shd;
            if (p[3].startsWith("M:")) {
                // Expects exactly "vertex~fragment"; any other shape gives null and the line is
                // counted as skipped.
                String[] rl = p[3].substring(2).split("~");
                shd = rl.length == 2 ? new SimpleMaterialShaders(
                    net.minecraft.resources.ResourceLocation.parse(rl[0]),
                    net.minecraft.resources.ResourceLocation.parse(rl[1])) : null;
            } else {
                shd = SHADERS.get(p[3]);
            }
            // A stored key whose type or shader is not available any more is dropped and counted.
            if (type == null || light == null || shd == null) { skippedOnLoad++; return null; }
            // Unknown enum names make valueOf throw, as does an unparsable resource location; such
            // lines end in the catch and are not counted in skippedOnLoad.
            return new Key(type, ContextShader.valueOf(p[1]), light, shd,
                p[4].equals("1"), PipelineCompiler.OitMode.valueOf(p[5]), p[6].equals("1"));
        } catch (Throwable t) { return null; }
    }

    private static String describe(Key k) {
        // NAMES is an identity map: only the exact registered instances get a name, and an equal
        // but distinct object falls through to the source forms below.
        String t = NAMES.get(k.type), l = NAMES.get(k.light), s = NAMES.get(k.shaders);
        if (t == null) {
            // Unregistered instance types cannot be stored; each one is logged once.
            var vs = k.type.vertexShader();
            if (vs != null && UNRECORDABLE_LOGGED.add("T:" + vs))
                LOG.info("[packperf] Flywheel instance type {} ({}) is not one of the built-in ones, programs for it cannot be pre-warmed", vs, k.type.getClass().getName());
            return null;
        }
        // Custom lights/materials are stored by their source ResourceLocations.
        if (l == null) {
            var src = k.light.source();
            if (src == null) return null;
            l = "L:" + src;
        }
        if (s == null) {
            var vs = k.shaders.vertexSource(); var fs = k.shaders.fragmentSource();
            if (vs == null || fs == null) return null;
            s = "M:" + vs + "~" + fs;
        }
        // Inverse of parse: seven fields joined by "|", e.g. POSED|<context>|SMOOTH|DEFAULT|1|<oit
        // mode>|0.
        return t + "|" + k.ctx.name() + "|" + l + "|" + s + "|" + (k.cutout ? "1" : "0") + "|" + k.oit.name() + "|" + (k.shadow ? "1" : "0");
    }

    /**
     * Called for every program Flywheel builds; new keys are appended to the file, up to
     * {@link #MAX_KEYS}. Programs built by the pre-warm itself are not recorded.
     */
    public static void record(InstanceType<?> type, ContextShader ctx, Material material, PipelineCompiler.OitMode oit, boolean shadow) {
        if (warming) return;
        try {
            Key k = new Key(type, ctx, material.light(), material.shaders(),
                material.cutout() != CutoutShaders.OFF, oit, shadow);
            // The key is marked seen before describe, so an unrecordable or over-limit key is
            // examined once per session and never retried.
            if (!SEEN.add(k)) return;
            String line = describe(k);
            if (line == null || KNOWN.size() >= MAX_KEYS) return;
            KNOWN.add(k);
            Files.writeString(FILE, line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // a read-only config dir costs the recording, nothing else
        } catch (Throwable t) {
            if (UNRECORDABLE_LOGGED.add("record:" + t.getClass().getName()))
                LOG.warn("[packperf] Flywheel program recording failed: {}", t.toString());
        }
    }

    /**
     * Initialized after the static block, so nothing reached from load() may use it.
     */
    private static final Set<String> UNRECORDABLE_LOGGED = new HashSet<>();

    // --- playback ---
    private static IrisInstancingPrograms warmedFor; // the instance the queue was built for — a different one means a new reload
    private static java.util.ArrayDeque<Key> queue;
    private static int delay;
    private static int failures;
    private static boolean warming;

    public static void onTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
        if (!PackPerf.flywheelPrewarm()) return;
        if (Minecraft.getInstance().level == null) return;
        var programs = IrisInstancingPrograms.get();
        if (programs == null) return; // not available yet: try again next tick
        // Compared by identity, so any new instance restarts the warm-up.
        if (programs != warmedFor) {
            // A new set of programs: queue every remembered key again.
            warmedFor = programs;
            if (skippedOnLoad > 0) {
                LOG.info("[packperf] {} remembered Flywheel program keys use shaders/types that are not available any more and are skipped", skippedOnLoad);
                skippedOnLoad = 0;
            }
            // A snapshot of KNOWN: keys recorded after this point are not queued until the next
            // program set.
            queue = new java.util.ArrayDeque<>(KNOWN);
            delay = START_DELAY_TICKS;
            // Failures are counted per program set.
            failures = 0;
        }
        if (queue == null || queue.isEmpty()) return;
        if (delay > 0) { delay--; return; }
        // While this is set, record ignores the programs built by the get calls below.
        warming = true;
        try {
            for (int i = 0; i < PER_TICK && !queue.isEmpty(); i++) {
                Key k = queue.poll();
                // cutout uses ONE_TENTH as the compile-time value when the key had cutout enabled
                Material m = SimpleMaterial.builder()
                    .light(k.light).shaders(k.shaders).fog(FogShaders.LINEAR)
                    .cutout(k.cutout ? CutoutShaders.ONE_TENTH : CutoutShaders.OFF)
                    .build();
                programs.get(k.type, k.ctx, m, k.oit, k.shadow);
            }
        } catch (Throwable t) {
            // The key that threw was already polled, so it is not retried; the rest of this tick's
            // batch is skipped.
            LOG.warn("[packperf] Flywheel program pre-warm failed: {}", t.toString());
            // After three failures the rest of the queue is dropped.
            if (++failures >= 3) queue.clear();
        } finally {
            warming = false;
        }
    }
}
