/*
 * Raises GlTrack.irisQuad for the span of a renderQuad call and lowers it on normal return, so
 * code reading the flag can tell it runs inside the quad.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.GlTrack;
import dev.ukr.packperf.PackPerf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flags GlTrack while Iris renders its full screen quad (gated by veilIrisQuadSkip).
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pathways.FullScreenQuadRenderer", remap = false)
public abstract class IrisQuadVeilMixin {

    @Inject(method = "renderQuad", at = @At("HEAD"), require = 0)
    private void packperf$quadBegin(CallbackInfo ci) { GlTrack.irisQuad = PackPerf.veilIrisQuadSkip(); }

    /**
     * The flag is cleared, not restored to its old value; an exception in renderQuad skips this
     * and leaves it set.
     */
    @Inject(method = "renderQuad", at = @At("RETURN"), require = 0)
    private void packperf$quadEnd(CallbackInfo ci) { GlTrack.irisQuad = false; }
}
