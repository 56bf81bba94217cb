/* Stand-in for Distant Horizons' LWJGL3Service: its float query. */
package com.seibel.distanthorizons.lwjgl.lwjgl3;

import org.lwjgl.opengl.GL11;

public class LWJGL3Service {
    public void glGetFloatv(int pname, float[] params) { GL11.glGetFloatv(pname, params); }
}
