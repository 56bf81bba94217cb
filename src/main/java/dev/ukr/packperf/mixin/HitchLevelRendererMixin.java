package dev.ukr.packperf.mixin;

import dev.ukr.packperf.GpuTime;
import dev.ukr.packperf.Hitch;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hitch region for level render, with GPU timestamps at its start and end.
 */
@Mixin(value = LevelRenderer.class, remap = false)
public abstract class HitchLevelRendererMixin {

    @Inject(method = "renderLevel", at = @At("HEAD"), require = 0)
    private void packperf$levelBegin(CallbackInfo ci) {
        // The region is entered before stamp 1, so the stamp falls inside region 2.
        Hitch.enter(2);
        GpuTime.stamp(1);
    }

    @Inject(method = "renderLevel", at = @At("RETURN"), require = 0)
    private void packperf$levelEnd(CallbackInfo ci) {
        // Stamp 4 is taken before the region exits, so both stamps lie inside region 2.
        GpuTime.stamp(4);
        Hitch.exit(2);
    }

}
