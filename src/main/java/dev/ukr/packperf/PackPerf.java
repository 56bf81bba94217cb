/*
 * Defines the client-only configuration for a set of independent performance tweaks, registers it,
 * and wires the overlay, shader prewarm and Veil logger patch listeners when the mod is
 * constructed. The static initializer defines every option inside a named section with push/pop
 * and then builds SPEC. Each feature reads its setting through a static getter that returns a
 * hard-coded fallback while the spec is not loaded yet or when reading throws. Each fallback
 * equals that option's define default, so a feature behaves the same before and after the config
 * file is read. The constructor keeps the mod container in a static field so the settings screen
 * can be built later.
 */
package dev.ukr.packperf;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side performance tweaks. Each is an independent feature:
 *
 * <ul>
 *   <li><b>xaeroNoGpuSync</b> - drop the glFinish() stalls of Xaero's
 *       texture-upload benchmark (keeps Xaero's conservative defaults).</li>
 *   <li><b>softImprintsGroundGate</b> - only track entities standing on an
 *       imprintable block.</li>
 *   <li><b>softImprintsConfigFix</b> - the enum config getter threw
 *       NoSuchMethodException on every call.</li>
 *   <li><b>vividIdleSkip</b> - don't flush the render buffers for the
 *       mining-feedback pass when there is nothing to draw.</li>
 *   <li><b>sbRenderInfoCache</b> - cache parsed backpack render data instead
 *       of decoding it from the item every frame.</li>
 *   <li><b>flywheelPrewarm</b> - remember which Iris-Flywheel shader programs
 *       are drawn and compile them right after joining a world, so no
 *       new program freezes a frame later.</li>
 * </ul>
 *
 * Further switches:
 * <ul>
 *   <li><b>gl*</b> - stop mods from querying GL state that is already
 *       tracked (each query is a driver sync):
 *       Async Particles' current-program query, Veil's tessellation program
 *       check during Iris composite quads, Distant Horizons' clear-colour and
 *       texture-binding queries, Gadgets &amp; Gizmos' framebuffer and
 *       depth-mask queries.</li>
 *   <li><b>frameHitchLog</b> - log every over-threshold frame with per-phase
 *       timings, CPU-vs-wall, limiter oversleep and overlapping GC events,
 *       render-thread stack samples while stuck, and a periodic
 *       frame-period histogram.</li>
 * </ul>
 *
 * Most switches default to ON; <b>disablePlayerAnimations</b> defaults to OFF
 * because it changes the player model.
 */
@Mod(value = "packperf", dist = Dist.CLIENT)
public final class PackPerf {

    /**
     * Built once, at the end of the static initializer, after every value below has been defined;
     * the getters check SPEC.isLoaded() before reading any value from it.
     */
    public static final ModConfigSpec SPEC;

    // --- xaero_world_map ---
    final static ModConfigSpec.BooleanValue XAERO_NO_GPU_SYNC;
    /**
     * The divisor N of the frame time allowed for map uploads, limited to 4..40 with a default of
     * 10; read through xaeroUploadShare().
     */
    final static ModConfigSpec.IntValue XAERO_UPLOAD_SHARE;
    /**
     * Stored as a fraction of the frame time (0.01..0.087); xaeroWriteNanosPerMs() turns it into
     * nanoseconds per millisecond.
     */
    final static ModConfigSpec.DoubleValue XAERO_WRITE_SHARE;

    // --- soft_imprints ---
    final static ModConfigSpec.BooleanValue SOFTIMPRINTS_GROUND_GATE;
    /**
     * Switch read through softImprintsConfigFix().
     */
    final static ModConfigSpec.BooleanValue SOFTIMPRINTS_CONFIG_FIX;

    // --- vivid_move ---
    final static ModConfigSpec.BooleanValue VIVID_IDLE_SKIP;
    /**
     * The only boolean option whose default and fallback are false.
     */
    final static ModConfigSpec.BooleanValue VIVID_NO_PLAYER_ANIMS;

    // --- sophisticated_backpacks ---
    final static ModConfigSpec.BooleanValue SB_RENDER_INFO_CACHE;

    // --- flywheel ---
    final static ModConfigSpec.BooleanValue FLYWHEEL_PREWARM;

    // --- gl_queries ---
    final static ModConfigSpec.BooleanValue GL_ASYNC_PARTICLES;
    /**
     * This and the following GL switches each have a getter that falls back to true before the
     * config loads.
     */
    final static ModConfigSpec.BooleanValue GL_VEIL_IRIS_QUAD;
    final static ModConfigSpec.BooleanValue GL_DH_CLEAR_COLOR;
    final static ModConfigSpec.BooleanValue GL_DH_TEXTURE_BINDING;
    final static ModConfigSpec.BooleanValue GL_GADGETS_FRAMEBUFFER;

    // --- frame_limiter ---
    final static ModConfigSpec.BooleanValue LIMITER_PRECISE;

    // --- resource_index ---
    final static ModConfigSpec.BooleanValue RESOURCE_INDEX;

    // --- sound ---
    final static ModConfigSpec.BooleanValue SOUND_BOOST;

    // --- particles ---
    final static ModConfigSpec.DoubleValue CASCADE_NEAR;

    // --- overlay ---
    final static ModConfigSpec.BooleanValue OVERLAY_SHOWN;

    /**
     * Pixel multiplier of the overlay, 1..6, default 2.
     */
    final static ModConfigSpec.IntValue OVERLAY_SCALE;
    /**
     * Stored in the file by constant name; the fallback TOP_RIGHT matches the define default.
     */
    final static ModConfigSpec.EnumValue<Corner> OVERLAY_CORNER;

    /**
     * Defined in the frame_limiter section of the builder below, next to the precise switch, not
     * in the overlay section.
     */
    final static ModConfigSpec.IntValue LIMITER_SPIN_MS;

    // --- log_noise ---
    final static ModConfigSpec.BooleanValue QUIET_VEIL;

    // --- frame_hitch_log ---
    final static ModConfigSpec.BooleanValue HITCH_LOG;

    /**
     * Limited to 8..1000 ms; the getter widens it to long for the caller.
     */
    final static ModConfigSpec.IntValue HITCH_THRESHOLD_MS;
    /**
     * Switch read through hitchSampleStacks(); the sampling interval is set by the field below.
     */
    final static ModConfigSpec.BooleanValue HITCH_SAMPLE_STACKS;
    /**
     * Gap between stack samples, 2..50 ms, default 4.
     */
    final static ModConfigSpec.IntValue HITCH_SAMPLE_MS;
    /**
     * Period of the histogram summary line, 10..3600 seconds, default 60.
     */
    final static ModConfigSpec.IntValue HITCH_SUMMARY_SECONDS;

    static {
        // Each push opens a section that prefixes the keys defined inside it until the matching
        // pop, so the same key name ("enabled") can occur in two sections without clashing.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Every push below is closed by a pop before the next section starts; a missing pop would
        // nest the following options under this section.
        b.push("xaero_world_map");
        XAERO_NO_GPU_SYNC = b.comment(
                        "Drop the glFinish() calls of the texture-upload benchmark (they stall the CPU until the GPU is idle). Upload cost estimates stay at Xaero's conservative defaults.")
                .define("noGpuSync", true);
        // Values outside 4..40 fall outside the spec's range check; the default of 10 lets uploads
        // use a tenth of the frame time, where Xaero allows a quarter.
        XAERO_UPLOAD_SHARE = b.comment(
                        "Map texture uploads may use 1/N of the frame time while the world map screen is closed (Xaero default: 4). Higher = smoother frames, map fills in a bit slower.")
                .defineInRange("uploadFrameShare", 10, 4, 40);
        // With the default of 0.035, map writing may use 3.5% of the frame time, against Xaero's
        // 8.7%.
        XAERO_WRITE_SHARE = b.comment(
                        "Share of the frame time Xaero may spend scanning chunks into the map on the render thread (Xaero default: 0.087 = 8.7%). The map still updates, just spread over more frames.")
                .defineInRange("mapWriteFrameShare", 0.035, 0.01, 0.087);
        b.pop();

        b.push("soft_imprints");
        SOFTIMPRINTS_GROUND_GATE = b.comment(
                        "Only track / capture entities that are standing on (or just above) a block that can actually take imprints.")
                .define("onlyOnImprintableGround", true);
        SOFTIMPRINTS_CONFIG_FIX = b.comment(
                        "Fix: reading an enum config value threw (and caught) a NoSuchMethodException on every call.")
                .define("fixConfigExceptions", true);
        b.pop();

        b.push("vivid_move");
        VIVID_IDLE_SKIP = b.comment(
                        "Skip the mining-feedback render pass (and its full buffer flush) when there is nothing to draw.")
                .define("skipIdleMiningFeedback", true);
        // Off by default because it changes how the local player's model moves.
        VIVID_NO_PLAYER_ANIMS = b.comment(
                        "Switch off every Vivid Move animation layer of the player model (idle, walk, run, jump, item use, attacks, sit, ...) and its head / body follow, for the local player as well. Mob animations, sword trails, blood, impact waves and the other effects stay. Same state Vivid Move already uses for other players when animateOtherPlayers is off.")
                .define("disablePlayerAnimations", false);
        b.pop();

        b.push("sophisticated_backpacks");
        SB_RENDER_INFO_CACHE = b.comment(
                        "Cache parsed backpack render data instead of decoding it from the item every frame (hotbar, hands, back).")
                .define("cacheRenderInfo", true);
        b.pop();

        b.push("flywheel");
        FLYWHEEL_PREWARM = b.comment(
                        "Remember which Iris-Flywheel shader programs were drawn with and compile them right after joining a world (2 per tick) instead of freezing a frame the first time a contraption / block entity needs one. Learns as you play (config/packperf-flywheel-programs.txt).")
                .define("prewarmPrograms", true);
        b.pop();

        b.push("gl_queries");
        GL_ASYNC_PARTICLES = b.comment(
                        "Async Particles: restore program 0 after its GPU pass instead of querying GL_CURRENT_PROGRAM (driver sync every frame).")
                .define("asyncParticlesNoProgramQuery", true);
        GL_VEIL_IRIS_QUAD = b.comment(
                        "Veil: skip its tessellation program check while Iris draws composite full-screen quads (it queried GL_CURRENT_PROGRAM on each).")
                .define("veilSkipDuringIrisQuad", true);
        GL_DH_CLEAR_COLOR = b.comment(
                        "Distant Horizons: serve the clear colour from the value Minecraft/Iris set (verified against GL every 300 calls; disables itself on a mismatch).")
                .define("dhClearColorCache", true);
        GL_DH_TEXTURE_BINDING = b.comment(
                        "Distant Horizons: serve the bound 2D texture from vanilla GlStateManager (verified every 300 calls; disables itself on a mismatch).")
                .define("dhTextureBindingCache", true);
        GL_GADGETS_FRAMEBUFFER = b.comment(
                        "Gadgets & Gizmos particle pass (needs the patched gadgetsngizmos jar): serve the bound draw/read framebuffer and the depth mask from GlStateManager tracking (verified against GL; disables itself on a mismatch).")
                .define("gadgetsFramebufferCache", true);
        b.pop();

        b.push("resource_index");
        // Full key is resource_index.enabled, separate from frame_hitch_log.enabled further down.
        RESOURCE_INDEX = b.comment(
                        "Index folder / mod-jar resource packs on a background thread and answer lookups for files that are not in them without touching the file system (Entity Texture Features probes thousands of paths the first time a new mob appears). A pack edited on disk is only noticed after a resource reload (F3+T).")
                .define("enabled", true);
        b.pop();

        b.push("overlay");
        OVERLAY_SHOWN = b.comment(
                        "Frame overlay (fps, 1% / 0.1% lows, frame-time graph). Toggle in game with the key set under Controls > Pack Performance (default F7).")
                .define("shown", true);
        OVERLAY_SCALE = b.comment(
                        "Size of the overlay in screen pixels per overlay pixel (independent of the GUI scale).")
                .defineInRange("scale", 2, 1, 6);
        OVERLAY_CORNER = b.comment("Screen corner of the overlay.")
                .defineEnum("corner", Corner.TOP_RIGHT);
        b.pop();

        b.push("particles");
        // The lower bound 0.0 is also the "off" value, which cascadeNearBlocks() passes through
        // unchanged.
        CASCADE_NEAR = b.comment(
                        "Particular's waterfall \"cascade\" particles are 1.4 blocks wide and drawn opaque, so inside a waterfall every one of them near the camera covers the whole screen and the GPU spends 20+ ms per frame on overdraw. Cascade particles closer to the camera than this many blocks are removed. 0 = off.")
                .defineInRange("cascadeNearCullBlocks", 2.5, 0.0, 16.0);
        b.pop();

        b.push("sound");
        SOUND_BOOST = b.comment(
                        "Raise the priority of the \"Sound engine\" thread. Every sound the game starts makes the render thread wait for that thread, so a late wake-up there is a stall in the frame.")
                .define("boostSoundThread", true);
        b.pop();

        b.push("frame_limiter");
        LIMITER_PRECISE = b.comment(
                        "Replace the vanilla frame cap wait (glfwWaitEventsTimeout, which on Windows often sleeps 1-16 ms too long) with a sleep that stops a few ms early followed by a short spin on the exact deadline.")
                .define("precise", true);
        // The upper bound of 8 ms caps how much render-thread CPU the spin can use in each frame.
        LIMITER_SPIN_MS = b.comment(
                        "How many ms before the deadline the precise limiter switches from sleeping to spinning (costs up to this much CPU on the render thread per frame).")
                .defineInRange("spinMs", 3, 1, 8);
        b.pop();

        b.push("log_noise");
        QUIET_VEIL = b.comment(
                        "Drop Veil's \"could not find uniform named ...\" warnings (thousands per session; each costs a log event while shaders compile).")
                .define("quietVeilUniformWarnings", true);
        b.pop();

        b.push("frame_hitch_log");
        HITCH_LOG = b.comment(
                        "Write logs/packperf-hitches.log: every frame that took longer than the threshold, with phase times, CPU-vs-wall time, limiter oversleep, overlapping GC events and render-thread stack samples; plus a frame-period histogram summary.")
                .define("enabled", true);
        // Default 20 ms; the description adds a second condition of 1.5 times the frame cap
        // interval, which the frame code applies.
        HITCH_THRESHOLD_MS = b.comment(
                        "A frame counts as a hitch when its whole period is at least this long (and at least 1.5x the frame cap interval).")
                .defineInRange("thresholdMs", 20, 8, 1000);
        HITCH_SAMPLE_STACKS = b.comment(
                        "While a frame runs past the threshold, sample the render thread stack to see where it is stuck.")
                .define("sampleStacks", true);
        HITCH_SAMPLE_MS = b.comment("Interval between stack samples during a hitch.")
                .defineInRange("sampleIntervalMs", 4, 2, 50);
        HITCH_SUMMARY_SECONDS = b.comment("How often a summary line with a frame-period histogram is written.")
                .defineInRange("summarySeconds", 60, 10, 3600);
        b.pop();

        // Building must come after all definitions; every static final value field has been
        // assigned by this point.
        SPEC = b.build();
    }

    /**
     * Set by the constructor; settingsScreen depends on the constructor having run first.
     */
    private static ModContainer self;

    /**
     * Configuration screen of this mod, opened on top of {@code parent}.
     */
    public static Screen settingsScreen(Screen parent) {
        // Uses the container stored at construction to find this mod's registered config.
        return new ConfigurationScreen(self, parent);
    }

    /**
     * Runs once when the mod is loaded: it registers the config before installing the Veil patch
     * and listeners, so each later getter can read a spec once it is loaded.
     */
    public PackPerf(IEventBus modBus, ModContainer container) {
        self = container;
        // CLIENT type, so the options are kept per client and are never synced from a server.
        container.registerConfig(ModConfig.Type.CLIENT, SPEC);
        // The constructor reference fits the factory's (container, parent) signature, giving the
        // same screen as settingsScreen.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Called now and again at client setup: if Veil's class cannot be found, install() neither
        // marks itself done nor logs, so the second call retries. Before the config loads,
        // quietVeil() returns its fallback of true, so this early call goes ahead.
        VeilLoggerPatch.install();
        modBus.addListener((FMLClientSetupEvent e) -> VeilLoggerPatch.install());
        // Key mappings and GUI layers are mod-bus registration events; the per-tick handler below
        // goes on the game bus instead.
        modBus.addListener(FrameOverlay::registerKeys);
        modBus.addListener(FrameOverlay::registerLayers);
        NeoForge.EVENT_BUS.addListener(FrameOverlay::onTick);
        // The shader prewarm tick is only registered when a mod file with id "irisflw" is in the
        // loading list; otherwise the prewarm switch has no listener to act on.
        if (LoadingModList.get().getModFileById("irisflw") != null) {
            NeoForge.EVENT_BUS.addListener(FlywheelPrewarm::onTick);
        }
    }

    /** SPEC getters are safe (default) before the config has been loaded. */
    public static boolean on(ModConfigSpec.BooleanValue v, boolean fallback) {
        try {
            return SPEC.isLoaded() ? v.get() : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }

    public static boolean xaeroNoGpuSync() {
        return on(XAERO_NO_GPU_SYNC, true);
    }

    public static boolean softImprintsGroundGate() {
        return on(SOFTIMPRINTS_GROUND_GATE, true);
    }

    public static boolean softImprintsConfigFix() {
        return on(SOFTIMPRINTS_CONFIG_FIX, true);
    }

    public static boolean vividIdleSkip() {
        return on(VIVID_IDLE_SKIP, true);
    }

    /** Default OFF: changes the player model. */
    public static boolean vividNoPlayerAnimations() {
        // The fallback false matches the define default, so the player model stays untouched until
        // the config says otherwise.
        return on(VIVID_NO_PLAYER_ANIMS, false);
    }

    public static boolean sbRenderInfoCache() {
        return on(SB_RENDER_INFO_CACHE, true);
    }

    public static boolean flywheelPrewarm() {
        return on(FLYWHEEL_PREWARM, true);
    }

    public static boolean asyncParticlesNoProgramQuery() {
        return on(GL_ASYNC_PARTICLES, true);
    }

    public static boolean veilIrisQuadSkip() {
        return on(GL_VEIL_IRIS_QUAD, true);
    }

    public static boolean dhClearColorCache() {
        return on(GL_DH_CLEAR_COLOR, true);
    }

    public static boolean dhTextureBindingCache() {
        return on(GL_DH_TEXTURE_BINDING, true);
    }

    public static boolean gadgetsFramebufferCache() {
        return on(GL_GADGETS_FRAMEBUFFER, true);
    }

    public static boolean hitchLog() {
        return on(HITCH_LOG, true);
    }

    public static boolean preciseLimiter() {
        return on(LIMITER_PRECISE, true);
    }

    public static boolean resourceIndex() {
        return on(RESOURCE_INDEX, true);
    }

    public static boolean boostSoundThread() {
        return on(SOUND_BOOST, true);
    }

    /** 0 = disabled. */
    public static double cascadeNearBlocks() {
        try {
            // Same pattern as on() for a double; the fallback 2.5 matches the define default, and
            // a stored 0.0 comes back as 0.0, meaning the cull is off.
            return SPEC.isLoaded() ? CASCADE_NEAR.get() : 2.5;
        } catch (Throwable t) {
            return 2.5;
        }
    }

    public static boolean overlayShown() {
        return on(OVERLAY_SHOWN, true);
    }

    /** Stores the shown state in the spec and saves the config file. */
    public static void setOverlayShown(boolean v) {
        try {
            // set() changes the in-memory value and save() writes the file; any Throwable from
            // either is swallowed, so toggling never throws, but the new state may not be saved.
            OVERLAY_SHOWN.set(v);
            OVERLAY_SHOWN.save();
        } catch (Throwable ignored) {
        }
    }

    public static int overlayScale() {
        try {
            // The fallback 2 matches the define default; values from the spec are limited to 1..6.
            return SPEC.isLoaded() ? OVERLAY_SCALE.get() : 2;
        } catch (Throwable t) {
            return 2;
        }
    }

    public static Corner overlayCorner() {
        try {
            // The fallback TOP_RIGHT is used until the spec loads or if reading the enum throws.
            return SPEC.isLoaded() ? OVERLAY_CORNER.get() : Corner.TOP_RIGHT;
        } catch (Throwable t) {
            return Corner.TOP_RIGHT;
        }
    }

    public static boolean quietVeil() {
        return on(QUIET_VEIL, true);
    }

    public static int limiterSpinMs() {
        try {
            // The fallback 3 ms matches the define default of the spin margin.
            return SPEC.isLoaded() ? LIMITER_SPIN_MS.get() : 3;
        } catch (Throwable t) {
            return 3;
        }
    }

    public static boolean hitchSampleStacks() {
        return on(HITCH_SAMPLE_STACKS, true);
    }

    public static long hitchThresholdMs() {
        try {
            // The stored Integer is unboxed and widened to long; the fallback 20 matches the
            // define default.
            return SPEC.isLoaded() ? HITCH_THRESHOLD_MS.get() : 20;
        } catch (Throwable t) {
            return 20;
        }
    }

    public static int hitchSampleMs() {
        try {
            // The fallback 4 ms matches the define default of the sampling interval.
            return SPEC.isLoaded() ? HITCH_SAMPLE_MS.get() : 4;
        } catch (Throwable t) {
            return 4;
        }
    }

    public static long hitchSummarySeconds() {
        try {
            // The fallback 60 seconds matches the define default.
            return SPEC.isLoaded() ? HITCH_SUMMARY_SECONDS.get() : 60;
        } catch (Throwable t) {
            return 60;
        }
    }

    /** Nanoseconds Xaero may spend writing the map per ms of frame time. */
    public static long xaeroWriteNanosPerMs() {
        try {
            // Converts a fraction of the frame time into nanoseconds per millisecond: 0.035 ×
            // 1,000,000 = 35,000 ns, so a 16 ms frame allows 560,000 ns (0.56 ms) of map writing;
            // the upper bound 0.087 gives 87,000. The fallback 35_000 equals the default share
            // after this conversion.
            return SPEC.isLoaded() ? Math.round(XAERO_WRITE_SHARE.get() * 1_000_000D) : 35_000L;
        } catch (Throwable t) {
            return 35_000L;
        }
    }

    public static long xaeroUploadShare() {
        try {
            // The Integer value and the long fallback 10L promote the conditional to long; 10
            // matches the define default.
            return SPEC.isLoaded() ? XAERO_UPLOAD_SHARE.get() : 10L;
        } catch (Throwable t) {
            return 10L;
        }
    }

    /**
     * Order of the constants is how the config screen lists them; the file stores the name, so
     * renaming a constant would leave older files with a value the spec no longer knows.
     */
    public enum Corner {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }
}
