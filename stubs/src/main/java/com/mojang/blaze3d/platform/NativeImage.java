/* Stand-in for Minecraft's NativeImage: keeps its pixels (ABGR) in memory. */
package com.mojang.blaze3d.platform;

public final class NativeImage {
    private final int width;
    private final int[] pixels;

    /**
     * calloc is ignored: Java arrays start zeroed either way.
     */
    public NativeImage(int width, int height, boolean calloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }
}
