/* Stand-in for Vivid Move's MiningBlockFeedbackClient: the block being mined and the blocks still fading out. */
package com.vividmove.universal.neoforge.fabric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;

public final class MiningBlockFeedbackClient {
    public static BlockPos target;
    public static final List<BlockPos> RETIRING = new CopyOnWriteArrayList<>();

    private MiningBlockFeedbackClient() {}

    public static BlockPos target() { return target; }

    public static List<BlockPos> retiringBlocks() { return RETIRING; }
}
