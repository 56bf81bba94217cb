/* Stand-in for Vivid Move's MiningBlockFeedbackRenderer: draws the feedback and flushes the buffers. */
package com.vividmove.universal.neoforge.neoforge;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class MiningBlockFeedbackRenderer {
    public static int flushes;

    private MiningBlockFeedbackRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        flushes++;
    }
}
