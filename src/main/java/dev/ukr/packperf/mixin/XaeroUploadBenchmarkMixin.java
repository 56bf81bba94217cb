/*
 * Gates both benchmark calls on one PackPerf toggle, checked separately in each hook, so flipping
 * it between a pre and its post can cancel only one of the pair.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.PackPerf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Xaero's texture-upload benchmark (pre/post) when xaeroNoGpuSync is on.
 */
@Pseudo
@Mixin(targets = "xaero.map.graphics.TextureUploadBenchmark", remap = false)
public abstract class XaeroUploadBenchmarkMixin {
    @Inject(method = "pre", at = @At("HEAD"), cancellable = true, require = 0)
    private void packperf$noPre(final CallbackInfo ci) {
        if (PackPerf.xaeroNoGpuSync()) ci.cancel();
    }

    @Inject(method = "post", at = @At("HEAD"), cancellable = true, require = 0)
    private void packperf$noPost(final int type, final CallbackInfo ci) {
        // The int argument is taken only to match post's signature and is not read.
        if (PackPerf.xaeroNoGpuSync()) ci.cancel();
    }
}
