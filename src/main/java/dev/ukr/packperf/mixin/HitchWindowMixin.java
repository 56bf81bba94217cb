package dev.ukr.packperf.mixin;

import com.mojang.blaze3d.platform.Window;

import dev.ukr.packperf.GpuTime;
import dev.ukr.packperf.Hitch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hitch region for the buffer swap, with a GPU timestamp taken before it.
 */
@Mixin(value = Window.class, remap = false)
public abstract class HitchWindowMixin {

    @Inject(method = "updateDisplay()V", at = @At("HEAD"), require = 0)
    private void packperf$swapBegin(CallbackInfo ci) {
        // Stamp 5 is taken before region 4 is entered, so the cost of the stamp is not counted in
        // the swap region.
        GpuTime.stamp(5);
        Hitch.enter(4);
    }

    /**
     * Not reached if updateDisplay throws, which leaves region 4 open.
     */
    @Inject(method = "updateDisplay()V", at = @At("RETURN"), require = 0)
    private void packperf$swapEnd(CallbackInfo ci) { Hitch.exit(4); }

}
