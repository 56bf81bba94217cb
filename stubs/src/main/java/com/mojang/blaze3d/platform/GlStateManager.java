/* Stand-in for Minecraft's GlStateManager: issues the GL calls and keeps the texture shadow. */
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public final class GlStateManager {
    private static final TextureState[] TEXTURES = new TextureState[12];
    private static int activeTexture;

    static {
        for (int i = 0; i < TEXTURES.length; i++) TEXTURES[i] = new TextureState();
    }

    private GlStateManager() {}

    public static void _clearColor(float r, float g, float b, float a) { GL11.glClearColor(r, g, b, a); }

    public static void _glBindFramebuffer(int target, int framebuffer) { GL30.glBindFramebuffer(target, framebuffer); }

    /**
     * Calls GL every time in this stub; Minecraft skips the call when the flag matches its shadow
     * depth mask.
     */
    public static void _depthMask(boolean flag) { GL11.glDepthMask(flag); }

    public static void _bindTexture(int texture) {
        if (texture != TEXTURES[activeTexture].binding) {
            TEXTURES[activeTexture].binding = texture;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        }
    }

    public static void _activeTexture(int unit) {
        if (activeTexture != unit - GL13.GL_TEXTURE0) {
            activeTexture = unit - GL13.GL_TEXTURE0;
            GL13.glActiveTexture(unit);
        }
    }

    public static class TextureState {
        public int binding;
    }
}
