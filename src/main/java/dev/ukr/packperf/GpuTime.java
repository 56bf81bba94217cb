package dev.ukr.packperf;

import java.util.Arrays;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>GPU-side segment timing using timestamp queries.  Every segment point comes from a
 * {@code glQueryCounter} stamped at a fixed point of the frame.</p>
 *
 * <p>Pipelined and asynchronous: frame-N timestamps are collected a few frames later, after
 * {@code glGetQueryObjecti} has reported them available.  Disabled completely when a context
 * lacks GL 3.3 timestamps, and on any query error.</p>
 */
public final class GpuTime {
    private static final Logger LOG = LoggerFactory.getLogger("packperf");

    /**
     * Segment indices.
     */
    public static final int FRAME = 0;
    public static final int LEVEL = 1;
    public static final int PARTICLES = 2;
    public static final int PARTICLES_END = 3;
    public static final int LEVEL_END = 4;
    public static final int SWAP = 5;
    /**
     * Segment i is stamped into query ids[slot * N + i] and marked by bit i of that slot's mask.
     */
    public static final int N = 6;

    /**
     * Up to 8 frames may be waiting for results at once.
     */
    private static final int SLOTS = 8;

    private static final int[] ids = new int[SLOTS * N];
    private static final int[] mask = new int[SLOTS];
    private static final long[] slotFrame = new long[SLOTS];
    private static boolean init;
    private static boolean off;
    /**
     * -1 until the first begin, so stamps before it are ignored.
     */
    private static int cur = -1;
    private static int head, tail, count;

    /**
     * Must stay a power of two, because frames are indexed with & (RING - 1). For example, frame
     * 1000 goes to index 1000 & 511 = 488.
     */
    private static final int RING = 512;
    private static final long[] resNs = new long[RING * N];
    private static final int[] resMask = new int[RING];
    private static final long[] resFrame = new long[RING];

    static {
        // -1 marks an index with no results yet, so frame 0 is not matched before it is collected.
        Arrays.fill(resFrame, -1);
    }

    // Window accumulators, drained by windowSummary.
    private static double winTotal, winLevel, winParticles, winPost, winMax;
    // Frames with a particle segment are counted separately, so the particle average is taken
    // only over frames that had one.
    private static long winFrames, winParticleFrames;

    // Rolling average and maximum over the last 240 frame totals.
    private static final float[] recent = new float[240];
    private static int recentPos, recentCount;
    public static volatile float recentAvg;
    public static volatile float recentMax;

    private GpuTime() {
    }

    /**
     * Open a new query slot for a frame and stamp its FRAME point.
     */
    public static void begin(long frame) {
        if (off) {
            return;
        }
        try {
            if (!init) {
                init = true;
                GLCapabilities caps = GL.getCapabilities();
                // init is set first, so the capability check and query generation run once.
                // Without GL 3.3 the class stays off.
                if (caps == null || !caps.OpenGL33) {
                    off = true;
                    LOG.warn("[packperf] GPU timestamps disabled: the context lacks OpenGL 3.3");
                    return;
                }
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = GL15C.glGenQueries();
                }
            }
            // Finished slots are drained before one is reused. When all 8 are still pending, the
            // oldest is dropped unread.
            collect();
            if (count == SLOTS) {
                tail = (tail + 1) % SLOTS;
                count--;
            }
            cur = head;
            head = (head + 1) % SLOTS;
            count++;
            // The reused slot's old stamps are forgotten so they are not read for the new frame.
            mask[cur] = 0;
            slotFrame[cur] = frame;
            stamp(FRAME);
        } catch (Throwable t) {
            off = true;
            LOG.warn("[packperf] GPU timestamps disabled: {}", t.toString());
        }
    }

    /**
     * Stamp one segment point into the current slot.
     */
    public static void stamp(int which) {
        if (off || cur < 0) {
            return;
        }
        try {
            // which must be below N, or it would write into the next slot's queries.
            GL33C.glQueryCounter(ids[cur * N + which], GL33C.GL_TIMESTAMP);
            mask[cur] |= 1 << which;
        } catch (Throwable t) {
            off = true;
        }
    }

    private static void collect() {
        while (count > 0) {
            int s = tail;
            int m = mask[s];
            // A slot with no stamps has nothing to read and is discarded.
            if (m == 0) {
                tail = (tail + 1) % SLOTS;
                count--;
                continue;
            }
            // The highest set bit is taken as the last stamp of the slot. For mask 0b100011 that
            // is bit 5, SWAP.
            int last = 31 - Integer.numberOfLeadingZeros(m);
            if (GL15C.glGetQueryObjecti(ids[s * N + last], GL15C.GL_QUERY_RESULT_AVAILABLE) == 0) {
                // Slots complete in order, so collection stops at the first unfinished one and
                // retries at the next begin.
                return;
            }
            int idx = (int) (slotFrame[s] & (RING - 1));
            // Invalidate first, publish last, so a reader matching the frame never sees
            // half-written timestamps.
            resFrame[idx] = -1;
            for (int i = 0; i < N; i++) {
                if ((m & (1 << i)) != 0) {
                    resNs[idx * N + i] = GL33C.glGetQueryObjecti64(ids[s * N + i], GL15C.GL_QUERY_RESULT);
                }
            }
            resMask[idx] = m;
            resFrame[idx] = slotFrame[s];
            record(m, idx);
            tail = (tail + 1) % SLOTS;
            count--;
        }
    }

    /**
     * Returns milliseconds, or NaN if either end was not stamped. For example, 16,500,000 ns
     * between the stamps gives 16.5.
     */
    private static double seg(int idx, int a, int b) {
        int m = resMask[idx];
        if ((m & (1 << a)) == 0 || (m & (1 << b)) == 0) {
            return Double.NaN;
        }
        return (resNs[idx * N + b] - resNs[idx * N + a]) / 1e6;
    }

    private static void record(int m, int idx) {
        double total = seg(idx, FRAME, SWAP);
        // Negative or absurd totals are discarded.
        if (Double.isNaN(total) || total < 0 || total > 5000) {
            return;
        }
        winFrames++;
        winTotal += total;
        if (total > winMax) {
            winMax = total;
        }
        double lv = seg(idx, LEVEL, LEVEL_END);
        if (!Double.isNaN(lv)) {
            winLevel += lv;
        }
        double pa = seg(idx, PARTICLES, PARTICLES_END);
        if (!Double.isNaN(pa)) {
            winParticles += pa;
            winParticleFrames++;
        }
        double post = seg(idx, LEVEL_END, SWAP);
        if (!Double.isNaN(post)) {
            winPost += post;
        }
        recent[recentPos] = (float) total;
        // The recent buffer holds 240 entries and overwrites the oldest once full.
        recentPos = (recentPos + 1) % recent.length;
        if (recentCount < recent.length) {
            recentCount++;
        }
        // The published average and maximum are recomputed every 8 frames.
        if ((winFrames & 7) == 0) {
            float sum = 0;
            float mx = 0;
            for (int i = 0; i < recentCount; i++) {
                sum += recent[i];
                if (recent[i] > mx) {
                    mx = recent[i];
                }
            }
            // recentCount is at least 1 here, because an entry was just added.
            recentAvg = sum / recentCount;
            recentMax = mx;
        }
    }

    /**
     * Describe one frame's segments (ms), or null when its results are not available.
     */
    public static String describe(long frame) {
        int idx = (int) (frame & (RING - 1));
        // Null when the frame is not yet collected, is being written (-1), or was overwritten 512
        // frames later.
        if (resFrame[idx] != frame) {
            return null;
        }
        double pre = seg(idx, FRAME, LEVEL);
        double lv = seg(idx, LEVEL, LEVEL_END);
        double pa = seg(idx, PARTICLES, PARTICLES_END);
        double post = seg(idx, LEVEL_END, SWAP);
        double total = seg(idx, FRAME, SWAP);
        StringBuilder sb = new StringBuilder("gpu:");
        if (!Double.isNaN(pre)) {
            sb.append(" pre=").append(f(pre));
        }
        if (!Double.isNaN(lv)) {
            sb.append(" level=").append(f(lv));
        }
        if (!Double.isNaN(pa)) {
            sb.append(" (particles=").append(f(pa)).append(')');
        }
        if (!Double.isNaN(post)) {
            sb.append(" post=").append(f(post));
        }
        if (!Double.isNaN(total)) {
            sb.append(" total=").append(f(total));
        }
        return sb.toString();
    }

    private static String f(double v) {
        return String.format("%.1f", v);
    }

    /**
     * One window's summary, or null while no samples arrived.  Resets the window.
     */
    public static String windowSummary() {
        if (winFrames == 0) {
            return null;
        }
        String s = String.format("gpu segments avg(ms): level=%.2f%s post=%.2f total=%.2f max total=%.1f",
                winLevel / winFrames,
                winParticleFrames > 0 ? String.format(" (particles=%.2f)", winParticles / winParticleFrames) : "",
                winPost / winFrames, winTotal / winFrames, winMax);
        // Every accumulator is cleared, so the next summary covers only frames recorded after this
        // one.
        winParticleFrames = 0;
        winFrames = 0;
        winMax = 0;
        winPost = 0;
        winParticles = 0;
        winLevel = 0;
        winTotal = 0;
        return s;
    }
}
