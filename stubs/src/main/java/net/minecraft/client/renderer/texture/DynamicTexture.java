/* Stand-in for Minecraft's DynamicTexture: a NativeImage and an upload count; no GL texture. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;
    public int uploads;
    public boolean blur;

    public DynamicTexture(int width, int height, boolean calloc) { pixels = new NativeImage(width, height, calloc); }

    public void setFilter(boolean blur, boolean mipmap) { this.blur = blur; }

    public NativeImage getPixels() { return pixels; }

    public void upload() { uploads++; }
}
