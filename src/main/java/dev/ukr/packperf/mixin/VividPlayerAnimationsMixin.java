/*
 * Short-circuits Vivid's animation queries and pose adjustments at their heads based on one
 * PackPerf toggle, queried on every call so a change applies at once; with it off each method runs
 * its own code, and @Pseudo with require = 0 drops any hook whose target is absent.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.PackPerf;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Turns off Vivid's player animations when the PackPerf toggle is on: animations report disabled,
 * layer weight and landing compression become zero, armor equip scale stays at one, and the
 * procedural pose adjustments are skipped.
 */
@Pseudo
@Mixin(targets = "com.vividmove.universal.neoforge.fabric.VividMoveAnimations", remap = false)
public abstract class VividPlayerAnimationsMixin {

    /**
     * Setting a return value at HEAD also cancels the method, so Vivid's own computation is
     * skipped, not overridden afterward.
     */
    @Inject(method = "playerAnimationsEnabled", at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$noPlayerAnimations(final AbstractClientPlayer player,
            final CallbackInfoReturnable<Boolean> cir) {
        // False is returned for whichever player is passed.
        if (PackPerf.vividNoPlayerAnimations()) cir.setReturnValue(false);
    }

    @Inject(method = "playerAnimationLayerWeight", at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$noLayerWeight(final AbstractClientPlayer player,
            final CallbackInfoReturnable<Float> cir) {
        if (PackPerf.vividNoPlayerAnimations()) cir.setReturnValue(0.0F);
    }

    @Inject(method = "armorEquipScale", at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$noArmorEquip(final CallbackInfoReturnable<Float> cir) {
        // One rather than zero, because this value is a scale factor, where one is the neutral
        // value.
        if (PackPerf.vividNoPlayerAnimations()) cir.setReturnValue(1.0F);
    }

    @Inject(method = "landingCompressionPixels", at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$noLanding(final CallbackInfoReturnable<Float> cir) {
        if (PackPerf.vividNoPlayerAnimations()) cir.setReturnValue(0.0F);
    }

    // One inject cancels all five procedural adjustments.
    @Inject(method = {"applyLeashPull", "applyMotionStretch", "applyMotionInertiaRoot",
            "applyRunningTurnTilt", "applyUpperBodyViewFollow"},
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$noProcedural(final CallbackInfo ci) {
        if (PackPerf.vividNoPlayerAnimations()) {
            // These targets return void, so cancelling just leaves the pose without that
            // adjustment.
            ci.cancel();
        }
    }
}
