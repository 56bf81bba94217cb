package dev.ukr.packperf.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.ukr.packperf.FrameLimiter;
import dev.ukr.packperf.Hitch;
import dev.ukr.packperf.PackPerf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hitch region for the frame limiter. With the precise limiter enabled, the vanilla wait is
 * replaced by FrameLimiter; the region is closed here since the RETURN injection does not run then.
 */
@Mixin(value = RenderSystem.class, remap = false)
public abstract class HitchLimiterMixin {

    /**
     * Must match the vanilla field name, because the precise limiter writes its result back here.
     */
    @Shadow private static double lastDrawTime;

    @Inject(method = "limitDisplayFPS(I)V", at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$limiterBegin(int fps, CallbackInfo ci) {
        // Entered before the check, so the region opens on both paths.
        Hitch.limiterEnter(fps);
        // With fps of 0 or less, or with the option off, the vanilla wait runs and the RETURN hook
        // closes the region.
        if (fps > 0 && PackPerf.preciseLimiter()) {
            // The result is written to lastDrawTime so the next vanilla or precise wait continues
            // from it.
            lastDrawTime = FrameLimiter.await(lastDrawTime, fps);
            // Cancelling skips the RETURN injection, so the region has to be closed here.
            Hitch.limiterExit();
            ci.cancel();
        }
    }

    @Inject(method = "limitDisplayFPS(I)V", at = @At("RETURN"), require = 0)
    private static void packperf$limiterEnd(int fps, CallbackInfo ci) {
        Hitch.limiterExit();
    }

}
