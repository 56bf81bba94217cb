package dev.ukr.packperf;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.io.BufferedWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background recorder of "hitches": frames whose period reached the threshold.
 *
 * <p>For each hitch it writes to {@code logs/packperf-hitches.log} what the frame spent its time on
 * (measured timings of the tick/render/level/gui/swap/sound phases, GPU timings, GC events that
 * overlapped it, particle count, heap use), stack samples of the render thread (taken by a background
 * thread while the frame is stalled), the slow sound-thread tasks that finished during the frame, and
 * a periodic summary of the period and work distributions.
 *
 * <p>An internal error in the frame hooks calls {@link #fail}, which turns the recorder off for the
 * rest of the session so the game runs on. The structures shared with the sampler thread
 * ({@link #samples}, {@link #soundSamples}) are guarded by {@code SAMPLES_LOCK}.
 */
public final class Hitch {
    private static final Logger LOG = LoggerFactory.getLogger("packperf");

    // Phase slots of the per-frame timing accumulator.
    public static final int TICK = 0, RENDER = 1, LEVEL = 2, GUI = 3, SWAP = 4, SOUND = 5;
    private static final String[] PHASE_NAME = {"tick", "render", "level", "gui", "swap", "sound"};
    public static final int PHASES = 6;

    // Period histogram bucket upper bounds, ms; count above the last edge = overflow bucket.
    private static final double[] EDGES = {10, 12, 14, 17, 20, 25, 33, 50, 100, 200};
    // Work-time (end of work minus frame begin) histogram buckets, ms.
    private static final double[] WEDGES = {2, 3, 4, 5, 6, 8, 10, 12, 16, 25};

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private Hitch() {
    }

    // ---- state --------------------------------------------------------------------------------

    private static boolean failed;                 // an internal error stopped the recorder for the session
    private static boolean active;
    private static boolean started;
    private static long frames, thresholdCfgNs = 20_000_000L, summaryNs = 60_000_000_000L;
    private static boolean sampleStacks = true;
    private static int sampleMs = 4;

    // Current frame (render thread only).
    private static boolean inFrame;
    private static boolean workEnded;               // markWorkEnd already ran for this frame
    private static long frameBegin, workEndAt;
    private static long limiterStart, limiterNs;
    private static long cpuBegin, cpuWork;
    private static int limitFps;
    private static final long[] phaseAcc = new long[PHASES];
    private static final long[] phaseT0 = new long[PHASES];
    private static final int[] phaseDepth = new int[PHASES];
    private static ThreadMXBean threads;

    // Window aggregates (render thread).
    private static long winStart, winFrames, winPeriodSum, winMax, winOverCount, winOverSum, winOverMax, winWorkOverTarget;
    private static final long[] winHist = new long[EDGES.length + 1];
    private static final long[] winWorkHist = new long[WEDGES.length + 1];
    private static long winWorkSum;
    private static long sndT0;                       // open sound.play window start (ns)
    private static long winSndCalls, winSndNs, winSndMax;

    // Shared with the sampler thread.
    private static volatile long sndWaitSince;       // sound.play span start (render thread), 0 = closed
    private static volatile Thread soundThread;      // set by soundThreadStarted

    // Sound-thread tasks slower than 3 ms: finish time, duration and class name, in a ring buffer.
    private static final long[] slowEnd = new long[32];
    private static final long[] slowDur = new long[32];
    private static final String[] slowName = new String[32];
    private static int slowPos;

    // GC pause totals at the last summary, for deltas.
    private static long gcPausesSeen, gcPauseNsSeen;

    /** Guards {@link #samples} and {@link #soundSamples}, shared with the sampler thread. */
    private static final Object SAMPLES_LOCK = new Object();
    // Start time of the frame in progress, 0 when no frame is running; read by the sampler thread.
    private static volatile long curFrameStart;
    private static volatile long curThresholdNs;
    private static volatile Thread renderThread;
    private static ArrayList<StackTraceElement[]> samples = new ArrayList<>();
    /** Sound-thread samples taken while the render thread was inside sound.play. */
    private static ArrayList<StackTraceElement[]> soundSamples = new ArrayList<>();

    /** Remembers the sound thread so it can be sampled during sound.play waits. */
    public static void soundThreadStarted(Thread t) {
        soundThread = t;
        // Optionally give the sound thread the highest priority (config option).
        if (PackPerf.boostSoundThread()) {
            // setPriority may throw, for example a SecurityException. The boost is optional, so a
            // failure is ignored.
            try { t.setPriority(Thread.MAX_PRIORITY); } catch (Throwable ignored) {}
        }
    }

    /**
     * Wrap a task about to be submitted to the sound thread: times it and records the finish time
     * when it takes 3 ms or more (then a hitch near that time can name the offender).
     */
    public static Runnable timedSoundTask(final Runnable r) {
        // A null task passes through unchanged rather than being wrapped.
        if (r == null) return null;
        return () -> {
            long t0 = System.nanoTime();
            try {
                r.run();
            } finally {
                long t1 = System.nanoTime();
                // Both timestamps come from System.nanoTime(), the same clock the frame bounds use
                // in slowSoundTasks.
                if (t1 - t0 >= 3_000_000L) { // >=3 ms
                    // The slowEnd array doubles as the lock for all three ring arrays.
                    // slowSoundTasks reads them under it.
                    synchronized (slowEnd) {
                        slowEnd[slowPos] = t1;
                        slowDur[slowPos] = t1 - t0;
                        slowName[slowPos] = r.getClass().getName();
                        // The 33rd slow task overwrites the oldest entry.
                        slowPos = (slowPos + 1) % slowEnd.length;
                    }
                }
            }
        };
    }

    private static final ConcurrentLinkedQueue<Object> OUT = new ConcurrentLinkedQueue<>();
    private static Path logFile;
    private static BufferedWriter writer;

    // ---- hooks (render thread) ----------------------------------------------------------------

    public static void frameBegin() {
        if (failed) return;
        try {
            // Post-increment means the first call (frames 0) reads the config. After that it is
            // re-read every 128 frames, so a changed option takes up to 128 frames to apply.
            if ((frames++ & 127) == 0) refresh();
            // Cleared before the active test so that, once the recorder is switched off, every
            // enter/exit/limiter hook of this frame does nothing.
            inFrame = false;
            if (!active) return;
            // Runs once. It opens the log, installs GC listeners and starts the sampler thread.
            if (!started) start();
            renderThread = Thread.currentThread();
            long now = System.nanoTime();
            if (winStart == 0) winStart = now;
            Arrays.fill(phaseAcc, 0L);
            Arrays.fill(phaseDepth, 0);
            inFrame = true;
            GpuTime.begin(frames);
            workEnded = false;
            limiterStart = 0;
            limiterNs = 0;
            frameBegin = now;
            cpuBegin = cpuNow();
            // With a frame cap the threshold is at least 1.5 frame times. curFrameStart (a volatile,
            // written last) is what the sampler keys on.
            curThresholdNs = Math.max(thresholdCfgNs, limitFps > 0 ? (1_500_000_000L / limitFps) : 0);
            curFrameStart = now;
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void enter(int phase) {
        if (!inFrame) return;
        // Only the outermost enter of a phase starts the clock, so nested or re-entrant spans of
        // the same phase are not double counted. phase must be 0..PHASES-1.
        if (phaseDepth[phase]++ == 0) phaseT0[phase] = System.nanoTime();
    }

    /** Brackets a sound.play call on the render thread. */
    public static void soundEnter() {
        // Only the render thread inside a tracked frame opens the sound window. Calls from other
        // threads are not timed.
        if (inFrame && Thread.currentThread() == renderThread) {
            sndT0 = System.nanoTime();
            sndWaitSince = sndT0; // sampler may now sample the sound thread
            enter(SOUND);
        }
    }

    public static void soundExit() {
        // sndT0 != 0 rejects an exit whose enter was skipped, for example one that began before
        // the frame was tracked.
        if (inFrame && sndT0 != 0 && Thread.currentThread() == renderThread) {
            long d = System.nanoTime() - sndT0;
            sndT0 = 0;
            sndWaitSince = 0;
            exit(SOUND);
            winSndCalls++;
            winSndNs += d;
            if (d > winSndMax) winSndMax = d;
        }
    }

    public static void exit(int phase) {
        if (!inFrame) return;
        // An exit without a matching enter (depth 0) is ignored, so the depth never goes negative.
        if (phaseDepth[phase] > 0 && --phaseDepth[phase] == 0) {
            phaseAcc[phase] += System.nanoTime() - phaseT0[phase];
        }
    }

    /** Called at the frame limiter; records where the frame's work ends (before the sleep). */
    public static void limiterEnter(int fps) {
        // Kept outside a frame as well, because the next frameBegin uses it to raise the hitch
        // threshold.
        limitFps = fps; // recorded even outside a tracked frame
        if (!inFrame) return;
        limiterStart = System.nanoTime();
        // Only the first work-end mark per frame counts. frameEnd's later mark is then a no-op.
        markWorkEnd(limiterStart);
    }

    public static int limitFps() { return limitFps; }

    public static void limiterExit() {
        if (inFrame && limiterStart != 0) limiterNs = System.nanoTime() - limiterStart;
    }

    public static void frameEnd() {
        if (!inFrame) return;
        inFrame = false;
        try {
            long now = System.nanoTime();
            // Without a limiter call, work ends at frame end and work equals period.
            markWorkEnd(now); // covers frames without a limiter call
            // Cleared before the samples are taken over, so the sampler's re-check under
            // SAMPLES_LOCK fails for this frame.
            curFrameStart = 0;

            long period = now - frameBegin;
            long work = workEndAt - frameBegin;
            double periodMs = period / 1e6;

            FrameStats.push(period, work);

            winWorkSum += work;
            int wb = 0;
            while (wb < WEDGES.length && (work / 1e6) > WEDGES[wb]) wb++;
            winWorkHist[wb]++;

            // ---- window stats ----
            winFrames++;
            winPeriodSum += period;
            if (period > winMax) winMax = period;
            int b = 0;
            while (b < EDGES.length && periodMs > EDGES[b]) b++;
            winHist[b]++;
            long over = 0;
            if (limitFps > 0 && limiterStart != 0) {
                // Example: a 60 fps cap gives 16_666_666 ns per frame.
                long target = 1_000_000_000L / limitFps;
                if (work > target) winWorkOverTarget++;
                long slept = Math.max(0L, target - work);
                // Example: cap 60 and work 10 ms leave 6.67 ms to sleep. A limiter time of 9 ms
                // means over is about 2.33 ms. When work exceeds the target, the expected sleep is
                // 0 and all limiter time counts as over.
                over = limiterNs - slept; // extra wait beyond the target
                if (over > 1_000_000L) { // > 1 ms
                    winOverCount++;
                    winOverSum += over;
                    if (over > winOverMax) winOverMax = over;
                }
            }

            // ---- hitch record ----
            if (period >= Math.max(thresholdCfgNs, limitFps > 0 ? (1_500_000_000L / limitFps) : 0)
                    && Minecraft.getInstance().level != null) {
                Rec r = new Rec();
                r.frame = frames;
                r.begin = frameBegin;
                r.end = now;
                r.period = period;
                r.work = work;
                r.cpuWork = cpuWork;
                r.limiter = limiterNs;
                r.over = over;
                r.limitFps = limitFps;
                r.phase = phaseAcc.clone();
                r.particles = particleCount();

                r.heapUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                // Samples are taken over (swapped) under the lock so the sampler-thread add is confined to it.
                synchronized (SAMPLES_LOCK) {
                    r.samples = samples;
                    samples = new ArrayList<>();
                    r.soundSamples = soundSamples;
                    soundSamples = new ArrayList<>();
                }
                OUT.add(r);
            } else {
                // Not a hitch: drop any samples the sampler took meanwhile, so they can't pile up.
                synchronized (SAMPLES_LOCK) {
                    // Replaced only when non-empty, so ordinary frames allocate nothing.
                    if (!samples.isEmpty()) samples = new ArrayList<>();
                    if (!soundSamples.isEmpty()) soundSamples = new ArrayList<>();
                }
            }

            // summaryNs comes from the config in seconds. The window restarts at this frame, not
            // at an aligned boundary.
            if (now - winStart >= summaryNs) {
                Sum s = new Sum();
                s.seconds = (now - winStart) / 1e9;
                s.frames = winFrames;
                s.periodSum = winPeriodSum;
                s.max = winMax;
                s.hist = winHist.clone();
                s.overCount = winOverCount;
                s.overSum = winOverSum;
                s.overMax = winOverMax;
                s.workOver = winWorkOverTarget;
                s.workSum = winWorkSum;
                s.workHist = winWorkHist.clone();
                s.gpu = GpuTime.windowSummary();
                s.sndCalls = winSndCalls;
                s.sndNs = winSndNs;
                s.sndMax = winSndMax;
                s.limitFps = limitFps;
                long[] gc = Gc.totals(); // Pause-name GCs: delta over the window; non-pause cycles: absolute
                // Pause counts are cumulative in Gc, so the values seen at the last summary are
                // subtracted.
                s.gcPauses = gc[0] - gcPausesSeen;
                s.gcPauseNs = gc[1] - gcPauseNsSeen;
                s.gcCycles = gc[2];
                gcPausesSeen = gc[0];
                gcPauseNsSeen = gc[1];
                OUT.add(s);
                winStart = now;
                winWorkOverTarget = winOverMax = winOverSum = winOverCount = winMax = winPeriodSum = winFrames = 0;
                Arrays.fill(winHist, 0L);
                Arrays.fill(winWorkHist, 0L);
                winWorkSum = 0;
                winSndMax = winSndNs = winSndCalls = 0;
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Slow sound-thread tasks (name + duration) whose end time falls inside the frame, or up to
     * 5 ms past its end. null when none.
     */
    private static List<String> slowSoundTasks(long from, long to) {
        List<String> out = null;
        synchronized (slowEnd) {
            for (int i = 0; i < slowEnd.length; i++) {
                // The ring buffer only holds the 32 most recent slow tasks. A null name marks a
                // slot never filled. The extra 5 ms catches a sound task that finished just after
                // the frame it held up.
                if (slowName[i] != null && slowEnd[i] >= from && slowEnd[i] <= to + 5_000_000L) {
                    if (out == null) out = new ArrayList<>();
                    out.add(slowName[i] + " " + ms(slowDur[i]) + "ms");
                }
            }
        }
        return out;
    }

    /** Particle count string from the particle engine; called on hitch frames only. */
    private static String particleCount() {
        try {
            return Minecraft.getInstance().particleEngine.countParticles();
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static void markWorkEnd(long now) {
        if (workEnded) return;
        workEnded = true;
        workEndAt = now;
        // Stays 0 when per-thread CPU time is unavailable. format then omits the cpu figure.
        cpuWork = cpuNow() - cpuBegin;
    }

    private static long cpuNow() {
        try {
            return threads != null ? threads.getCurrentThreadCpuTime() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static void refresh() {
        boolean on = PackPerf.hitchLog();
        // Example: 20 ms becomes 20_000_000 ns.
        thresholdCfgNs = PackPerf.hitchThresholdMs() * 1_000_000L;
        sampleStacks = PackPerf.hitchSampleStacks();
        sampleMs = PackPerf.hitchSampleMs();
        summaryNs = PackPerf.hitchSummarySeconds() * 1_000_000_000L;
        // The recorder turns off again at the next refresh when the option is cleared.
        active = on && Minecraft.getInstance() != null;
    }

    /** Turns the recorder off for the rest of the session after an internal failure. */
    private static void fail(Throwable t) {
        failed = true;
        active = false;
        // Any sample already in flight fails its curFrameStart re-check and is dropped.
        curFrameStart = 0;           // stop the sampler from sampling the current frame
        LOG.warn("[packperf] frame-hitch recorder stopped: {}", t.toString());
    }

    private static void start() {
        // Set first so that start runs only once, even when a later step throws and fail takes
        // over.
        started = true;
        try {
            threads = ManagementFactory.getThreadMXBean();
            if (!threads.isCurrentThreadCpuTimeSupported()) threads = null;
        } catch (Throwable t) {
            threads = null;
        }
        Gc.install();
        try {
            Path dir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(dir);
            logFile = dir.resolve("packperf-hitches.log");
            // Keeps exactly one previous session's log. An older .old file is replaced.
            if (Files.exists(logFile))
                Files.move(logFile, dir.resolve("packperf-hitches.old.log"), StandardCopyOption.REPLACE_EXISTING);
            writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            writer.write("# packperf frame-hitch log. HITCH = a frame whose whole period (work + limiter) passed the threshold.\n");
            writer.write("# work = tick+render+swap+misc up to the frame limiter; cpu = CPU time of the render thread in that part\n");
            writer.write("# (cpu far below work = the thread was blocked, e.g. waiting for the GPU/driver); over = limiter overslept by this much.\n");
            writer.flush();
        } catch (Throwable t) {
            LOG.warn("[packperf] cannot open logs/packperf-hitches.log: {}", t.toString());
            // With no writer, drain still polls and discards records, so OUT does not grow.
            writer = null;
        }
        Thread th = new Thread(Hitch::sampler, "packperf-hitch");
        // Daemon, so this thread never keeps the JVM alive at exit.
        th.setDaemon(true);
        th.start();
        LOG.info("[packperf] frame-hitch recorder on (threshold {} ms) -> logs/packperf-hitches.log",
                thresholdCfgNs / 1_000_000L);
    }

    // ---- writer thread: samples the render thread, lazily writes hitch records ----------------

    private static void sampler() {
        while (true) {
            try {
                // Never sleeps less than 2 ms, whatever sampleMs is set to.
                Thread.sleep(Math.max(2, sampleMs));
            } catch (InterruptedException e) {
                return;
            }
            try {
                long fs = curFrameStart;
                Thread rt = renderThread;
                // Only stalls already past the threshold are sampled. Example: a 20 ms threshold
                // with 4 ms sampling yields about 2 or 3 samples for a 30 ms frame.
                if (sampleStacks && fs != 0 && rt != null && System.nanoTime() - fs >= curThresholdNs) {
                    StackTraceElement[] st = rt.getStackTrace();
                    // Re-check the frame under the lock: frameEnd may have taken the list between
                    // the unlocked test above and this add.
                    synchronized (SAMPLES_LOCK) {
                        // Caps a single stalled frame at 400 samples.
                        if (curFrameStart == fs && samples.size() < 400) samples.add(st);
                    }
                }
                // Where is the sound thread while the render thread waits in sound.play?
                long sw = sndWaitSince;
                Thread stt = soundThread;
                // The sound thread is sampled only after the render thread has waited 2 ms in
                // sound.play, capped at 100 samples. These adds do not re-check curFrameStart.
                if (sampleStacks && sw != 0 && stt != null && System.nanoTime() - sw >= 2_000_000L) {
                    StackTraceElement[] st = stt.getStackTrace();
                    synchronized (SAMPLES_LOCK) {
                        if (soundSamples.size() < 100) soundSamples.add(st);
                    }
                }
                // All formatting and file I/O happen here on the sampler thread, never on the
                // render thread.
                drain();
            } catch (Throwable t) {
                LOG.warn("[packperf] frame-hitch sampler error: {}", t.toString());
            }
        }
    }

    private static void drain() throws Exception {
        Object o;
        boolean any = false;
        // Hitch records are written only once 200 ms have passed since their frame ended.
        while ((o = OUT.peek()) != null) {
            // Waits 200 ms because GC notifications arrive asynchronously after the collection,
            // and format looks up GC, GPU and slow sound-task data for the frame. The break keeps
            // output in queue order, so a summary queued behind a young hitch waits as well.
            if (o instanceof Rec && System.nanoTime() - ((Rec) o).end < 200_000_000L) break;
            OUT.poll();
            // Anything in OUT that is not a Rec is a Sum.
            String text = o instanceof Rec ? format((Rec) o) : format((Sum) o);
            if (writer != null) writer.write(text);
            any = true;
        }
        if (any && writer != null) writer.flush();
    }

    // ---- records ------------------------------------------------------------------------------

    private static final class Rec {
        long frame, begin, end, period, work, cpuWork, limiter, over, heapUsed;
        int limitFps;
        long[] phase;
        String particles;
        List<String> slowSound;
        List<StackTraceElement[]> soundSamples;
        List<StackTraceElement[]> samples;
    }

    private static final class Sum {
        double seconds;
        long frames, periodSum, max, overCount, overSum, overMax, workOver, workSum;
        long gcPauses, gcPauseNs, gcCycles;
        long sndCalls, sndNs, sndMax;
        long[] hist, workHist;
        String gpu;
        int limitFps;
    }

    // ---- formatting ---------------------------------------------------------------------------

    private static String ms(long ns) {
        return String.format("%.1f", ns / 1e6);
    }

    private static String format(Rec r) {
        StringBuilder sb = new StringBuilder(512);
        sb.append('[').append(LocalTime.now().format(CLOCK)).append("] HITCH #").append(r.frame)
                .append(" period=").append(ms(r.period)).append("ms work=").append(ms(r.work)).append("ms");
        if (r.cpuWork > 0) sb.append(" (cpu ").append(ms(r.cpuWork)).append("ms)");
        sb.append(" limiter=").append(ms(r.limiter)).append("ms");
        if (r.limitFps > 0) sb.append(" (cap ").append(r.limitFps).append(", over ").append(ms(r.over)).append("ms)");
        sb.append("\n    phases:");
        for (int i = 0; i < PHASES; i++) sb.append(' ').append(PHASE_NAME[i]).append('=').append(ms(r.phase[i]));
        // Only tick, render and swap are subtracted. level, gui and sound are left out. A negative
        // result is shown as 0.
        long other = r.work - r.phase[TICK] - r.phase[RENDER] - r.phase[SWAP];
        sb.append(" other=").append(ms(Math.max(0, other)));
        sb.append(" | heap ").append(String.format("%.2f", r.heapUsed / (1024.0 * 1024 * 1024))).append("G");
        if (r.particles != null) sb.append(" | particles ").append(r.particles);
        sb.append('\n');

        String gpu = GpuTime.describe(r.frame);
        if (gpu != null) sb.append("    ").append(gpu).append('\n');

        // Starts 2 ms before frame begin to catch a collection that started just before the frame.
        // In the output, "@2ms" means the collection began at frame begin.
        List<String> gcs = Gc.overlapping(r.begin - 2_000_000L, r.end);
        if (!gcs.isEmpty()) {
            sb.append("    gc:");
            for (String g : gcs) sb.append("  ").append(g);
            sb.append('\n');
        }

        if (r.samples != null && !r.samples.isEmpty()) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (StackTraceElement[] st : r.samples) counts.merge(signature(st), 1, Integer::sum);
            List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
            // The sort is stable, so stacks with equal counts keep their first-seen order.
            list.sort((a, b) -> b.getValue() - a.getValue());
            sb.append("    render thread was in (").append(r.samples.size()).append(" samples, ~").append(Math.max(2, sampleMs)).append("ms apart):\n");
            int n = 0;
            for (Map.Entry<String, Integer> e : list) {
                if (n++ >= 5) break;
                sb.append("      ").append(e.getValue()).append("x  ").append(e.getKey()).append('\n');
            }
        } else if (r.period > 2 * thresholdCfgNs) {
            sb.append("    (no stack samples: the stall ended before the sampler reached the threshold)\n");
        }
        // Read here, 200 ms after the frame ended, so a task that finished within 5 ms after the
        // frame is already in the buffer.
        r.slowSound = slowSoundTasks(r.begin, r.end);
        if (r.slowSound != null) {
            sb.append("    slow sound-thread tasks:");
            for (String t : r.slowSound) sb.append("  ").append(t);
            sb.append('\n');
        }
        if (r.soundSamples != null && !r.soundSamples.isEmpty()) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (StackTraceElement[] st : r.soundSamples) counts.merge(signature(st), 1, Integer::sum);
            List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
            list.sort((a, b) -> b.getValue() - a.getValue());
            sb.append("    sound thread was in (").append(r.soundSamples.size()).append(" samples) while the render thread waited for it:\n");
            int n = 0;
            for (Map.Entry<String, Integer> e : list) {
                if (n++ >= 3) break;
                sb.append("      ").append(e.getValue()).append("x  ").append(e.getKey()).append('\n');
            }
        }
        return sb.toString();
    }

    private static String format(Sum s) {
        StringBuilder sb = new StringBuilder(384);
        // Math.max guards against a window with zero frames.
        double avg = s.periodSum / 1e6 / Math.max(1, s.frames);
        sb.append('[').append(LocalTime.now().format(CLOCK)).append("] SUMMARY ")
                .append(String.format("%.0f", s.seconds)).append("s frames=").append(s.frames)
                .append(" avg=").append(String.format("%.2f", avg)).append("ms (")
                .append(String.format("%.1f", 1000.0 / Math.max(0.001, avg))).append(" fps) max=")
                .append(ms(s.max)).append("ms");
        if (s.limitFps > 0) {
            sb.append(" cap=").append(s.limitFps).append(" work>cap=").append(s.workOver)
                    .append(" limiter-overslept>1ms=").append(s.overCount);
            if (s.overCount > 0)
                sb.append(" (avg ").append(ms(s.overSum / s.overCount)).append(" max ").append(ms(s.overMax)).append("ms)");
        }
        sb.append("\n    period histogram (ms):");
        for (int i = 0; i < s.hist.length; i++) {
            // Slots 0..9 print "<=edge". Slot 10 is the overflow, printed as ">200".
            String label = i == 0 ? "<=" + (int) EDGES[0]
                    : i < EDGES.length ? "<=" + (int) EDGES[i] : ">" + (int) EDGES[EDGES.length - 1];
            if (s.hist[i] > 0) sb.append("  ").append(label).append(':').append(s.hist[i]);
        }
        sb.append("\n    render-thread work (ms) avg=").append(String.format("%.2f", s.workSum / 1e6 / Math.max(1, s.frames))).append(":");
        for (int i = 0; i < s.workHist.length; i++) {
            String label = i < WEDGES.length ? "<=" + (int) WEDGES[i] : ">" + (int) WEDGES[WEDGES.length - 1];
            if (s.workHist[i] > 0) sb.append("  ").append(label).append(':').append(s.workHist[i]);
        }
        if (s.gpu != null) sb.append("\n    ").append(s.gpu);
        if (s.sndCalls > 0)
            sb.append("\n    sound.play on render thread: ").append(s.sndCalls).append(" calls, ")
                    .append(ms(s.sndNs)).append("ms total, avg ").append(String.format("%.2f", s.sndNs / 1e6 / s.sndCalls))
                    .append("ms, max ").append(ms(s.sndMax)).append("ms");
        sb.append("\n    gc: ").append(s.gcPauses).append(" pauses (").append(ms(s.gcPauseNs)).append("ms), ")
                .append(s.gcCycles).append(" collections total");
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Up to 18 stack frames as "Class.method", skipping LambdaForm, mixinextras bridge, reflection,
     * method-handle and Thread frames, followed by the first frame outside the JDK, LWJGL, Minecraft,
     * NeoForge, Mixin and common libraries, shortened to its first three package parts.
     */
    private static String signature(StackTraceElement[] st) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (StackTraceElement e : st) {
            String c = e.getClassName(), m = e.getMethodName();
            // Skipped frames do not count toward the 18-frame limit.
            if (c.contains("LambdaForm") || m.contains("mixinextras$bridge") || c.startsWith("jdk.internal.reflect")
                    || c.startsWith("java.lang.invoke") || c.startsWith("java.lang.Thread")) continue;
            if (n > 0) sb.append(" <- ");
            int dot = c.lastIndexOf('.');
            sb.append(dot >= 0 ? c.substring(dot + 1) : c).append('.').append(m);
            if (++n >= 18) break;
        }
        // add the first frame from a mod package for orientation
        for (StackTraceElement e : st) {
            String c = e.getClassName();
            if (c.startsWith("java.") || c.startsWith("jdk.") || c.startsWith("sun.")
                    || c.startsWith("org.lwjgl.") || c.startsWith("net.minecraft.") || c.startsWith("com.mojang.")
                    || c.startsWith("net.neoforged.")
                    || c.startsWith("org.spongepowered.") || c.startsWith("com.google.") || c.startsWith("it.unimi."))
                continue;
            String[] parts = c.split("\\.");
            // Example: "com.example.mod.Foo" prints as "com.example.mod". Names with fewer than
            // three parts print whole.
            sb.append("   [").append(parts.length >= 3 ? parts[0] + "." + parts[1] + "." + parts[2] : c).append(']');
            break;
        }
        return sb.toString();
    }

    /**
     * GC notification listener: maintains pause aggregates and remembers recent events with their
     * monotonic start time, so a hitch record can list which GC activity overlapped the frame. GC info
     * times are JVM-uptime-relative; they are converted with a snapshot taken at install time.
     */
    private static final class Gc {
        private static final class Ev {
            String name;
            long startNs, durMs; // startNs in the System.nanoTime() domain
        }

        private static final ArrayList<Ev> EVENTS = new ArrayList<>(); // newest at the end, bounded
        private static long pauses, pauseNs, cycles; // pause GCs vs other cycles

        static void install() {
            try {
                // Uptime has millisecond resolution, so converted GC times can be off by about a
                // millisecond.
                long jvmStartNano = System.nanoTime() - ManagementFactory.getRuntimeMXBean().getUptime() * 1_000_000L;
                for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                    if (!(bean instanceof NotificationEmitter)) continue;
                    NotificationEmitter em = (NotificationEmitter) bean;
                    em.addNotificationListener((n, h) -> {
                        try {
                            // Other notification types from the same bean are ignored.
                            if (!"com.sun.management.gc.notification".equals(n.getType())) return;
                            GarbageCollectionNotificationInfo info =
                                    GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData());
                            Ev ev = new Ev();
                            ev.name = info.getGcName() + " (" + info.getGcCause() + ")";
                            // Example: a GC starting 5000 ms after JVM start maps to jvmStartNano
                            // + 5_000_000_000.
                            ev.startNs = jvmStartNano + info.getGcInfo().getStartTime() * 1_000_000L;
                            ev.durMs = info.getGcInfo().getDuration();
                            synchronized (EVENTS) {
                                EVENTS.add(ev);
                                // Past 200 events the oldest 100 are dropped, so memory stays
                                // bounded and recent history is kept.
                                if (EVENTS.size() > 200) EVENTS.subList(0, 100).clear();
                                // Collectors whose name contains "Pause" count as pauses, the rest as cycles.
                                if (info.getGcName().contains("Pause")) {
                                    pauses++;
                                    pauseNs += ev.durMs * 1_000_000L;
                                } else {
                                    cycles++;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }, null, null);
                }
            } catch (Throwable t) {
                LOG.warn("[packperf] GC notifications unavailable: {}", t.toString());
            }
        }

        /** {pause count, pause total ns, non-pause cycle count} */
        static long[] totals() {
            synchronized (EVENTS) {
                // Read under the same lock the listener writes under, so the three values are
                // consistent with each other.
                return new long[]{pauses, pauseNs, cycles};
            }
        }

        /** Descriptions of GCs whose monotonic interval intersects [fromNs, toNs]. */
        static List<String> overlapping(long fromNs, long toNs) {
            List<String> out = new ArrayList<>();
            synchronized (EVENTS) {
                for (Ev e : EVENTS) {
                    // Duration has only millisecond resolution, so a sub-millisecond GC ends at
                    // its start.
                    long end = e.startNs + e.durMs * 1_000_000L;
                    // Both interval ends are inclusive, so a GC that touches the window at either
                    // edge still counts.
                    if (e.startNs <= toNs && end >= fromNs)
                        out.add(e.name + " " + e.durMs + "ms @" + String.format("%.0f", (e.startNs - fromNs) / 1e6) + "ms");
                }
            }
            return out;
        }
    }
}
