package dev.ukr.packperf;

import org.lwjgl.glfw.GLFW;

/**
 * The waiting half of the frame limiter. Waits with {@code glfwWaitEventsTimeout} for all but the last
 * {@link PackPerf#limiterSpinMs()} before the target time, then spins for the rest, so the wake-up is
 * precise without busy-waiting the whole interval.
 */
public final class FrameLimiter {
    private FrameLimiter() {}

    /**
     * Blocks until {@code lastDrawTime + 1/fps} and returns the time it actually woke.
     *
     * @param lastDrawTime the {@code glfwGetTime()} value of the previous wake-up
     */
    public static double await(double lastDrawTime, int fps) {
        // fps must be above zero, since 1.0/0 gives an infinite target. At 60 fps the target is
        // 0.0167 s after lastDrawTime.
        double target = lastDrawTime + 1.0 / fps;
        double spin = PackPerf.limiterSpinMs() / 1000.0;
        double now = GLFW.glfwGetTime();
        while (now < target - spin) {
            // May wake early on window events; the loop simply waits again.
            GLFW.glfwWaitEventsTimeout(target - spin - now);
            now = GLFW.glfwGetTime();
        }
        while (now < target) {
            Thread.onSpinWait();
            now = GLFW.glfwGetTime();
        }
        // The next call's lastDrawTime is this value, so a late wake-up shifts the schedule
        // instead of shortening the next frame.
        return now;
    }
}
