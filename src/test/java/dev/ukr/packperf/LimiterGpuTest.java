/*
 * Tests the frame limiter and GPU timing. At a cap of 60, 60 frames must average between 16 and 22
 * ms, RenderSystem's private lastDrawTime must move forward by 1.0, and GpuTime must describe
 * frame 60. The render thread's CPU time separates the spinning limiter from the plain wait. A cap
 * of 0 must leave lastDrawTime and Hitch.limitFps() unchanged.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LimiterGpuTest {
    static Field lastDrawTime;

    @BeforeAll
    static void start() throws Exception {
        // Setting spinMs = 8 makes each precise wait spin for its last 8 ms, which is the CPU time
        // cpuMsPerWait measures.
        Game.boot("limiter", "[frame_limiter]\nspinMs = 8\n");
        lastDrawTime = RenderSystem.class.getDeclaredField("lastDrawTime");
        lastDrawTime.setAccessible(true);
    }

    @Test
    void framesArePacedAtTheCapAndGpuTimesCollected() throws Exception {
        Game.mc.options.framerateLimit = 60;
        Game.frames(10);
        double before = lastDrawTime.getDouble(null);
        long t0 = System.nanoTime();
        Game.frames(60);
        double meanMs = (System.nanoTime() - t0) / 60e6;
        assertTrue(meanMs > 16.0 && meanMs < 22, "mean frame " + meanMs + " ms");
        assertEquals(before + 1.0, lastDrawTime.getDouble(null), 0.1);
        assertEquals(60, Hitch.limitFps());

        // Frames are numbered from 1; frame 60 was collected a few frames after it ended.
        assertTrue(GpuTime.describe(60).matches("gpu: pre=\\S+ level=\\S+ \\(particles=\\S+\\) post=\\S+ total=\\S+"),
                GpuTime.describe(60));
        assertTrue(GpuTime.recentAvg > 0);
    }

    /** Render-thread CPU per limiter call: the precise limiter spins for its last spinMs. */
    static double cpuMsPerWait() {
        var bean = ManagementFactory.getThreadMXBean();
        long cpu = bean.getCurrentThreadCpuTime();
        for (int i = 0; i < 20; i++) RenderSystem.limitDisplayFPS(30);
        // CPU nanoseconds over 20 calls, divided by 20e6, give milliseconds per call. Spinning
        // costs CPU that sleeping does not, and the 3 ms and 2 ms bounds separate the two.
        return (bean.getCurrentThreadCpuTime() - cpu) / 20e6;
    }

    @Test
    void preciseOffLeavesTheVanillaWait() {
        assertTrue(cpuMsPerWait() > 3);
        PackPerf.LIMITER_PRECISE.set(false);
        assertTrue(cpuMsPerWait() < 2);
        PackPerf.LIMITER_PRECISE.set(true);
    }

    @Test
    void aCapOfZeroIsNotTouched() throws Exception {
        double before = lastDrawTime.getDouble(null);
        RenderSystem.limitDisplayFPS(0);
        assertEquals(before, lastDrawTime.getDouble(null));
        assertEquals(0, Hitch.limitFps());
    }
}
