/* Stand-in for Minecraft's RenderSystem: the vanilla frame cap wait. */
package com.mojang.blaze3d.systems;

import org.lwjgl.glfw.GLFW;

public final class RenderSystem {
    private static double lastDrawTime = Double.MIN_VALUE;

    private RenderSystem() {}

    public static void limitDisplayFPS(int fps) {
        // The game never passes a cap of 0 or less; the stand-in returns rather than wait forever.
        if (fps <= 0) return;
        double target = lastDrawTime + 1.0 / fps;
        double now = GLFW.glfwGetTime();
        while (now < target) {
            GLFW.glfwWaitEventsTimeout(target - now);
            now = GLFW.glfwGetTime();
        }
        lastDrawTime = now;
    }
}
