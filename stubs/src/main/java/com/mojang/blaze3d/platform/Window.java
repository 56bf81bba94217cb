/* Stand-in for Minecraft's Window: a hidden GLFW window whose GL context is made current on the creating thread. */
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Window {
    private final long handle;
    private final int width, height;
    private double guiScale = 2;

    public Window(int width, int height) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(width, height, "packperf", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW window creation failed");
        GLFW.glfwMakeContextCurrent(handle);
        // Vsync is always off in this stub; Minecraft sets the interval from its vsync option.
        GLFW.glfwSwapInterval(0);
        GL.createCapabilities();
        this.width = width;
        this.height = height;
    }

    public void updateDisplay() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    public long getWindow() { return handle; }

    public double getGuiScale() { return guiScale; }

    public void setGuiScale(double scale) { guiScale = scale; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
