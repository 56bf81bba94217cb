/* Stand-in for Minecraft's KeyboardHandler: what GLFW's key callback calls. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    /**
     * Window and modifiers are ignored here; the game also passes keys on to the open screen.
     */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        boolean down = action != GLFW.GLFW_RELEASE;
        InputConstants.setKeyDown(key, down);
        KeyMapping.set(key, down);
        if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
    }
}
