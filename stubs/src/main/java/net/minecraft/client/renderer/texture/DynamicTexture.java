/* Stand-in for Minecraft's DynamicTexture: a NativeImage in memory; no GL texture is made or uploaded. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;

    public DynamicTexture(int width, int height, boolean calloc) { pixels = new NativeImage(width, height, calloc); }

    public void setFilter(boolean blur, boolean mipmap) {}

    public NativeImage getPixels() { return pixels; }

    /**
     * Empty here; the game copies the pixels into its GL texture.
     */
    public void upload() {}
}
