/*
 * Cancels Vivid's mining-feedback render at its start only when the PackPerf toggle is on and the
 * client has no target and no retiring blocks.
 */
package dev.ukr.packperf.mixin;

import com.vividmove.universal.neoforge.fabric.MiningBlockFeedbackClient;

import dev.ukr.packperf.PackPerf;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Vivid's mining-feedback render when there is nothing to draw
 * (no target, no retiring blocks).
 */
@Pseudo
@Mixin(targets = "com.vividmove.universal.neoforge.neoforge.MiningBlockFeedbackRenderer", remap = false)
public abstract class VividMiningFeedbackMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$skipIdle(final RenderLevelStageEvent event, final CallbackInfo ci) {
        if (!PackPerf.vividIdleSkip()) return;
        // Any failure reading Vivid's client state, a missing class included, is swallowed, and
        // the render then goes ahead uncancelled.
        try {
            // Both conditions must hold, so a target with an empty retiring list still renders.
            if (MiningBlockFeedbackClient.target() == null
                    && MiningBlockFeedbackClient.retiringBlocks().isEmpty()) {
                ci.cancel();
            }
        } catch (Throwable ignored) {}
    }
}
