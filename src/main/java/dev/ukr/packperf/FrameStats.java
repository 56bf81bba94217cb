package dev.ukr.packperf;

import java.util.Arrays;

/**
 * Per-frame period and work time in fixed-capacity rings, plus fps and low-fps aggregates that are
 * recomputed at most four times a second.
 */
public final class FrameStats {
    public static final int N = 4096; // ~68s at 60fps
    private static final float[] PERIOD = new float[N]; // ms between frames
    private static final float[] WORK = new float[N];   // ms of work per frame
    private static int pos, count;

    public static double fps, low1, low01, worstMs;
    private static long lastCalc;

    private FrameStats() {}

    /** Records one frame's period and work time, both in nanoseconds. */
    public static void push(long periodNs, long workNs) {
        PERIOD[pos] = periodNs / 1e6f;
        WORK[pos] = workNs / 1e6f;
        pos = (pos + 1) % N;
        if (count < N) count++;
    }

    public static int count() { return count; }

    /** i-th of the last {@code n} samples, oldest first (graph column mapping), period ms. */
    public static float period(int n, int i) { return PERIOD[Math.floorMod(pos - n + i, N)]; }

    public static float work(int n, int i) { return WORK[Math.floorMod(pos - n + i, N)]; }

    /** Aggregates fps/1%-low/0.1%-low at ≤4Hz so the text does not flicker and the sort cost is bounded. */
    public static void update(long nowNs) {
        if (nowNs - lastCalc < 250_000_000L || count < 8) return;
        lastCalc = nowNs;

        // General fps: over the last ~1s of frames.
        // Lows and worst frame: over the last ~10s of frames.
        double sum = 0;
        int n1 = 0;
        // Walks back from the newest frame until about 1 s is covered: frames of 16.7 ms give n1 =
        // 60 and fps ≈ 59.9.
        while (n1 < count && sum < 1000.0) { sum += PERIOD[Math.floorMod(pos - 1 - n1, N)]; n1++; }
        fps = sum > 0 ? n1 * 1000.0 / sum : 0;

        int fc = 0; sum = 0;
        while (fc < count && sum < 10_000.0) { sum += PERIOD[Math.floorMod(pos - 1 - fc, N)]; fc++; }
        float[] s = new float[fc];
        for (int i = 0; i < fc; i++) s[i] = PERIOD[Math.floorMod(pos - 1 - i, N)];
        Arrays.sort(s);
        worstMs = s[s.length - 1];
        // ceil keeps at least one frame: 600 frames use the worst 6 for the 1% low and the single
        // worst for the 0.1% low.
        low1 = lowFps(s, Math.max(1, (int) Math.ceil(s.length * 0.01)));
        low01 = lowFps(s, Math.max(1, (int) Math.ceil(s.length * 0.001)));
    }

    private static double lowFps(float[] ascending, int k) {
        double ms = 0;
        for (int i = 0; i < k; i++) ms += ascending[ascending.length - 1 - i]; // worst k
        // Counts k frames over their total time, e.g. 6 frames totalling 150 ms give 40 fps.
        return ms > 0 ? k * 1000.0 / ms : 0;
    }
}
