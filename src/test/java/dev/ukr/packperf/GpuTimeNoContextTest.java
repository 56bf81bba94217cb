/*
 * Checks that GpuTime disables itself with one log line when its first begin runs on a thread
 * without a GL context, and that 30 frames later it describes no frame and has recorded no
 * maximum.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GpuTimeNoContextTest {

    @Test
    void withoutAContextGpuTimeTurnsItselfOff() throws Exception {
        Game.boot("gpu-off", null);
        // The first begin runs on a thread that has no GL context.
        String err = Game.captureErr(() -> {
            Thread t = new Thread(() -> GpuTime.begin(1));
            t.start();
            t.join();
        });
        assertTrue(err.contains("[packperf] GPU timestamps disabled: java.lang.IllegalStateException"), err);
        Game.frames(30);
        assertNull(GpuTime.describe(20));
        assertEquals(0, GpuTime.recentMax);
    }
}
