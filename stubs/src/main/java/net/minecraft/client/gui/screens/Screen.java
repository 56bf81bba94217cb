/* Stand-in for Minecraft's Screen: only the shift state check. */
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

public class Screen {
    public static boolean hasShiftDown() {
        return InputConstants.isKeyDown(340) || InputConstants.isKeyDown(344);
    }
}
