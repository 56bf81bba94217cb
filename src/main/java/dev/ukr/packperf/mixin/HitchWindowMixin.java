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
        // The SWAP stamp is taken before the swap region is entered, so the cost of the stamp is not
        // counted in the swap region.
        GpuTime.stamp(GpuTime.SWAP);
        Hitch.enter(Hitch.SWAP);
    }

    /**
     * Not reached if updateDisplay throws, which leaves the swap region open.
     */
    @Inject(method = "updateDisplay()V", at = @At("RETURN"), require = 0)
    private void packperf$swapEnd(CallbackInfo ci) { Hitch.exit(Hitch.SWAP); }

}
