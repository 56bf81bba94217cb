/* Stand-in for Soft Imprints' ImprintProfiles: the blocks that take imprints. */
package com.nine.softimprints.profile;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ImprintProfiles {
    private static final Set<Block> SUPPORTED = Set.of(Blocks.SNOW_BLOCK, Blocks.MUD);

    private ImprintProfiles() {}

    public static boolean supportsBlock(Block block) { return SUPPORTED.contains(block); }
}
