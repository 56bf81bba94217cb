/* Stand-in for Minecraft's PoseStack: a stack of 2D scale factors. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;

public final class PoseStack {
    private final ArrayDeque<float[]> stack = new ArrayDeque<>();
    private float[] cur = {1f, 1f};

    public void pushPose() { stack.push(cur.clone()); }

    public void popPose() { cur = stack.pop(); }

    /**
     * z is ignored; Minecraft scales the full pose matrix.
     */
    public void scale(float x, float y, float z) {
        cur[0] *= x;
        cur[1] *= y;
    }

    public float scaleX() { return cur[0]; }
}
