/* Stand-in for Distant Horizons' MinecraftGLWrapper: the bound 2D texture query. */
package com.seibel.distanthorizons.common.wrappers.minecraft;

import org.lwjgl.opengl.GL11;

public class MinecraftGLWrapper {
    public int getActiveTexture() { return GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D); }
}
