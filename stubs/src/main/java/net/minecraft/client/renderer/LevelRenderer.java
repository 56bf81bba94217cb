/* Stand-in for Minecraft's LevelRenderer: clears the frame on the GPU and renders the particles. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

public class LevelRenderer {
    public void renderLevel(DeltaTracker delta, Camera camera) {
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        // Only particles follow the clear here; the game also draws sky, terrain and entities.
        Minecraft.getInstance().particleEngine.render(camera, delta.getGameTimeDeltaPartialTick(false));
    }
}
