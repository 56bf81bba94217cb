package dev.ukr.packperf;

import com.nine.softimprints.profile.ImprintProfiles;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A cheap test for whether any block soft imprints supports lies under an entity.
 *
 * It inspects the loaded blocks in a small column under the entity's footprint and returns true
 * at the first supported block it meets.  A missing level or any exception counts as possible.
 */
public final class ImprintGround {
    // Largest footprint, in blocks along each horizontal axis, that is inspected.
    private static final int MAX_SPAN = 3;
    // Number of block rows inspected, starting at the feet.
    private static final int DEPTH = 3;

    private ImprintGround() {
    }

    /**
     * False only when no loaded block under the entity is supported by soft imprints.
     */
    public static boolean nearImprintable(Entity entity) {
        Level level = entity.level();
        if (level == null) {
            return true;
        }
        AABB bb = entity.getBoundingBox();
        int x0 = Mth.floor(bb.minX);
        // The 1.0E-4 keeps a box ending exactly on a block edge out of the next block. For maxX
        // 3.0, floor(2.9999) = 2. At most 3 columns are inspected.
        int x1 = Math.min(Mth.floor(bb.maxX - 1.0E-4), x0 + MAX_SPAN - 1);
        int z0 = Mth.floor(bb.minZ);
        int z1 = Math.min(Mth.floor(bb.maxZ - 1.0E-4), z0 + MAX_SPAN - 1);
        // Start at the block the feet are in and go down DEPTH rows.
        int yTop = Mth.floor(bb.minY + 0.01);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        try {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    for (int y = yTop; y > yTop - DEPTH; y--) {
                        pos.set(x, y, z);
                        // Unloaded positions are skipped, so a column that is entirely unloaded
                        // yields false.
                        if (level.isLoaded(pos) && ImprintProfiles.supportsBlock(level.getBlockState(pos).getBlock())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            return true;
        }
    }
}
