/* Stand-in for Minecraft's GameRenderer: renders the level (in a world) and then the GUI. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class GameRenderer {
    private final Minecraft mc;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft mc) { this.mc = mc; }

    public Camera getMainCamera() { return mainCamera; }

    public void render(DeltaTracker delta, boolean renderLevel) {
        if (renderLevel && mc.level != null) mc.levelRenderer.renderLevel(delta, mainCamera);
        mc.gui.render(new GuiGraphics(), delta);
    }
}
