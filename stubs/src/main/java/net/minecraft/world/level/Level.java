/* Stand-in for Minecraft's Level: blocks by position, loaded chunk columns and the game time. */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();
    private long gameTime;

    private static long column(int chunkX, int chunkZ) { return (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL); }

    public void setChunkLoaded(int chunkX, int chunkZ, boolean on) {
        if (on) loaded.add(column(chunkX, chunkZ)); else loaded.remove(column(chunkX, chunkZ));
    }

    public boolean isLoaded(BlockPos pos) { return loaded.contains(column(pos.getX() >> 4, pos.getZ() >> 4)); }

    public void setBlock(BlockPos pos, BlockState state) { blocks.put(pos.immutable(), state); }

    /**
     * Unlike Minecraft's Level, this skips the build-height check: loaded positions outside the
     * world give stored state or air.
     */
    public BlockState getBlockState(BlockPos pos) {
        return isLoaded(pos) ? blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()) : Blocks.VOID_AIR.defaultBlockState();
    }

    public long getGameTime() { return gameTime; }

    public void tick() { gameTime++; }
}
