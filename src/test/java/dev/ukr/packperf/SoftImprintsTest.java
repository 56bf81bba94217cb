/*
 * Tests patches on Soft Imprints' entity tracking, first-person contacts and enum config casts.
 * The world has chunk (0, 0) loaded at setup, and each test sets the block at (0, 63, 0). tracked
 * stands an entity on that ground over a given x span and asks validForTrack with a filter that
 * accepts everything, so a false answer comes from the ground check.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import com.nine.softimprints.config.ConfigValue;
import com.nine.softimprints.core.contact.model.render.FirstPersonContactCapturer;
import com.nine.softimprints.core.track.EntityMotionTracker;
import com.nine.softimprints.core.track.EntityTargetFilter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SoftImprintsTest {
    static final EntityTargetFilter.Snapshot ALL = new EntityTargetFilter.Snapshot(true, true);

    public enum Plain { SOFT, HARD }

    public enum WithId {
        SOFT;

        public static WithId fromId(String id) { return id.equals("soft-id") ? SOFT : null; }
    }

    @BeforeAll
    static void start() throws Exception {
        Game.boot("softimprints", null);
        Game.mc.level.setChunkLoaded(0, 0, true);
    }

    static void ground(Block block) {
        Game.mc.level.setBlock(new BlockPos(0, 63, 0), block.defaultBlockState());
    }

    static boolean tracked(double minX, double maxX) {
        Entity e = new Entity(Game.mc.level);
        // The bottom at y = 64 rests on the blocks at y = 63, and z stays inside column z = 0.
        e.setBoundingBox(new AABB(minX, 64, 0.2, maxX, 65.8, 0.8));
        return EntityMotionTracker.validForTrack(e, ALL);
    }

    @Test
    void trackedOnlyOverImprintableGroundAndEnumsCastWithoutExceptions() {
        ground(Blocks.SAND);
        // Sand is not among the imprintable blocks and snow block is, so the same box flips from
        // untracked to tracked.
        assertFalse(tracked(0.2, 0.8));
        ground(Blocks.SNOW_BLOCK);
        assertTrue(tracked(0.2, 0.8));
        // A filter that rejects all entities still wins over imprintable ground.
        assertFalse(EntityMotionTracker.validForTrack(new Entity(Game.mc.level), new EntityTargetFilter.Snapshot(false, false)));

        int failed = ConfigValue.failedLookups;
        // Plain has no fromId; the unchanged counter shows that the cast skipped the failing
        // reflective lookup.
        assertEquals(Plain.HARD, new ConfigValue<>(Plain.class).cast("HARD"));
        assertEquals(failed, ConfigValue.failedLookups);
    }

    @Test
    void footprintEdgeAndUnloadedColumns() {
        ground(Blocks.STONE);
        Game.mc.level.setBlock(new BlockPos(-1, 63, 0), Blocks.SNOW_BLOCK.defaultBlockState());
        Game.mc.level.setBlock(new BlockPos(1, 63, 0), Blocks.SNOW_BLOCK.defaultBlockState());
        // A box ending exactly on x = 1 does not reach the block at x = 1; starting at -0.1 it reaches x = -1,
        // which lies in a chunk that is not loaded.
        assertFalse(tracked(0.4, 1.0));
        assertFalse(tracked(-0.1, 0.9));
        // Block x = -1 lies in chunk x = -1, since chunk 0 spans blocks 0 to 15.
        Game.mc.level.setChunkLoaded(-1, 0, true);
        assertTrue(tracked(-0.1, 0.9));
        assertTrue(tracked(0.4, 1.01));
        Game.mc.level.setChunkLoaded(-1, 0, false);
    }

    @Test
    void firstPersonCheckRunsOncePerTick() {
        Game.mc.player.setBoundingBox(new AABB(0.2, 64, 0.2, 0.8, 65.8, 0.8));
        ground(Blocks.SAND);
        Game.mc.level.tick();
        int n = FirstPersonContactCapturer.CONTACTS.size();
        FirstPersonContactCapturer.captureIfApplicable(0);
        ground(Blocks.SNOW_BLOCK);
        // Snow is underfoot now, but the check already ran this tick over sand, so this second
        // call adds nothing.
        FirstPersonContactCapturer.captureIfApplicable(0.5F);
        assertEquals(n, FirstPersonContactCapturer.CONTACTS.size());
        // A new tick lets the check run again, and over snow it adds one contact.
        Game.mc.level.tick();
        FirstPersonContactCapturer.captureIfApplicable(0);
        assertEquals(n + 1, FirstPersonContactCapturer.CONTACTS.size());
    }

    @Test
    void fromIdIsPreferredAndAnUnknownNameStillThrows() {
        assertEquals(WithId.SOFT, new ConfigValue<>(WithId.class).cast("soft-id"));
        // MEDIUM is no constant of Plain, so the IllegalArgumentException from Enum.valueOf still
        // reaches the caller.
        assertThrows(IllegalArgumentException.class, () -> new ConfigValue<>(Plain.class).cast("MEDIUM"));
    }

    @Test
    void optionsOffLeaveSoftImprintsAnswers() {
        PackPerf.SOFTIMPRINTS_GROUND_GATE.set(false);
        PackPerf.SOFTIMPRINTS_CONFIG_FIX.set(false);
        ground(Blocks.SAND);
        assertTrue(tracked(0.2, 0.8));
        int failed = ConfigValue.failedLookups;
        assertEquals(Plain.SOFT, new ConfigValue<>(Plain.class).cast("SOFT"));
        assertEquals(failed + 1, ConfigValue.failedLookups);
        PackPerf.SOFTIMPRINTS_GROUND_GATE.set(true);
        PackPerf.SOFTIMPRINTS_CONFIG_FIX.set(true);
    }
}
