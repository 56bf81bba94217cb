/*
 * Tests patches on Vivid Move and Sophisticated Backpacks code, with disablePlayerAnimations set
 * on at boot. The counters flushes and decodes are read before and after calls to tell whether a
 * stub body ran or was skipped. pose runs a six-value pose through every Vivid adjustment, so one
 * array compare shows whether any of them changed it.
 */
package dev.ukr.packperf;

import static com.vividmove.universal.neoforge.fabric.VividMoveAnimations.*;
import static org.junit.jupiter.api.Assertions.*;

import com.vividmove.universal.neoforge.fabric.MiningBlockFeedbackClient;
import com.vividmove.universal.neoforge.neoforge.MiningBlockFeedbackRenderer;

import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackRenderInfo;
import net.p3pp3rf1y.sophisticatedcore.init.ModCoreDataComponents;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VividBackpackTest {

    @BeforeAll
    static void start() throws Exception {
        Game.boot("vivid", "[vivid_move]\ndisablePlayerAnimations = true\n");
    }

    @Test
    void idleMiningFeedbackIsSkippedAndATargetStillDraws() {
        int n = MiningBlockFeedbackRenderer.flushes;
        MiningBlockFeedbackRenderer.render(new RenderLevelStageEvent());
        // Nothing is targeted and nothing is retiring, so the render is skipped.
        assertEquals(n, MiningBlockFeedbackRenderer.flushes);
        MiningBlockFeedbackClient.target = new BlockPos(1, 2, 3);
        MiningBlockFeedbackRenderer.render(new RenderLevelStageEvent());
        MiningBlockFeedbackClient.target = null;
        MiningBlockFeedbackClient.RETIRING.add(new BlockPos(1, 2, 3));
        MiningBlockFeedbackRenderer.render(new RenderLevelStageEvent());
        MiningBlockFeedbackClient.RETIRING.clear();
        // A mined target alone, then a retiring block alone, each draws once.
        assertEquals(n + 2, MiningBlockFeedbackRenderer.flushes);
    }

    static float[] pose(AbstractClientPlayer p) {
        // The values are distinct, so a change to any slot shows.
        float[] pose = {1, 2, 3, 4, 5, 6};
        applyLeashPull(p, pose);
        applyMotionStretch(p, pose);
        applyMotionInertiaRoot(p, pose);
        applyRunningTurnTilt(p, pose);
        applyUpperBodyViewFollow(p, pose);
        return pose;
    }

    @Test
    void playerAnimationsOffForEveryPlayerAndVividsOwnWhenTheOptionIsOff() {
        // A second player besides the local one shows that the option covers every player.
        for (AbstractClientPlayer p : new AbstractClientPlayer[]{Game.mc.player, new AbstractClientPlayer(Game.mc.level)}) {
            assertFalse(playerAnimationsEnabled(p));
            // Neutral answers: weight 0, armor scale 1, no landing compression, and the pose
            // unchanged.
            assertEquals(0F, playerAnimationLayerWeight(p));
            assertEquals(1F, armorEquipScale(p));
            assertEquals(0F, landingCompressionPixels(p));
            assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6}, pose(p));
        }
        PackPerf.VIVID_NO_PLAYER_ANIMS.set(false);
        AbstractClientPlayer p = Game.mc.player;
        assertTrue(playerAnimationsEnabled(p));
        assertEquals(0.85F, playerAnimationLayerWeight(p));
        assertEquals(0.9F, armorEquipScale(p));
        assertEquals(1.5F, landingCompressionPixels(p));
        // Stub arithmetic: x is 1 + 0.1, y is 2 × 1.05, z is 3 − 0.05, pitch 4 is untouched, yaw
        // is 5 + 10 and roll is 6 + 4; the 1e-5 tolerance absorbs float rounding.
        assertArrayEquals(new float[]{1.1F, 2.1F, 2.95F, 4, 15, 10}, pose(p), 1e-5F);
        PackPerf.VIVID_NO_PLAYER_ANIMS.set(true);
    }

    static ItemStack backpack(CustomData data) {
        ItemStack stack = new ItemStack();
        if (data != null) stack.set(ModCoreDataComponents.RENDER_INFO_TAG, data);
        return stack;
    }

    @Test
    void renderInfoIsCachedByComponentInstance() {
        CustomData data = new CustomData(Map.of("mainColor", "13394234"));
        int decodes = BackpackRenderInfo.decodes;
        BackpackRenderInfo first = BackpackRenderInfo.fromPhysicalStack(backpack(data));
        assertEquals("13394234", first.values.get("mainColor"));
        // The same CustomData instance on a new stack gives back the same object with no new
        // decode.
        assertSame(first, BackpackRenderInfo.fromPhysicalStack(backpack(data)));
        assertEquals(decodes + 1, BackpackRenderInfo.decodes);

        // An equal but distinct component, and a stack without one, decode every time.
        BackpackRenderInfo.fromPhysicalStack(backpack(new CustomData(Map.of("mainColor", "13394234"))));
        BackpackRenderInfo.fromPhysicalStack(backpack(null));
        BackpackRenderInfo.fromPhysicalStack(backpack(null));
        // One miss for the equal but distinct component and one decode for each stack without a
        // component: 1 + 1 + 2 = 4.
        assertEquals(decodes + 4, BackpackRenderInfo.decodes);

        // 64 entries at most: with 64 more components the first is gone.
        for (int i = 0; i < 64; i++) BackpackRenderInfo.fromPhysicalStack(backpack(new CustomData(Map.of("i", "" + i))));
        decodes = BackpackRenderInfo.decodes;
        // data is the very instance cached at first, yet it decodes again into a new object.
        assertNotSame(first, BackpackRenderInfo.fromPhysicalStack(backpack(data)));
        assertEquals(decodes + 1, BackpackRenderInfo.decodes);
    }
}
