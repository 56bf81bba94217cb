/* Stand-in for Vivid Move's player animation values; a pose is {x, y, z, pitch, yaw, roll}. */
package com.vividmove.universal.neoforge.fabric;

import net.minecraft.client.player.AbstractClientPlayer;

public final class VividMoveAnimations {
    private VividMoveAnimations() {}

    public static boolean playerAnimationsEnabled(AbstractClientPlayer player) { return true; }

    public static float playerAnimationLayerWeight(AbstractClientPlayer player) { return 0.85F; }

    public static float armorEquipScale(AbstractClientPlayer player) { return 0.9F; }

    public static float landingCompressionPixels(AbstractClientPlayer player) { return 1.5F; }

    public static void applyLeashPull(AbstractClientPlayer player, float[] pose) { pose[0] += 0.1F; }

    public static void applyMotionStretch(AbstractClientPlayer player, float[] pose) { pose[1] *= 1.05F; }

    public static void applyMotionInertiaRoot(AbstractClientPlayer player, float[] pose) { pose[2] -= 0.05F; }

    public static void applyRunningTurnTilt(AbstractClientPlayer player, float[] pose) { pose[5] += 4F; }

    public static void applyUpperBodyViewFollow(AbstractClientPlayer player, float[] pose) { pose[4] += 10F; }
}
