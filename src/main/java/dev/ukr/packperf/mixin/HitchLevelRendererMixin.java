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
        // The region is entered before the LEVEL stamp, so the stamp falls inside the level region.
        Hitch.enter(Hitch.LEVEL);
        GpuTime.stamp(GpuTime.LEVEL);
    }

    @Inject(method = "renderLevel", at = @At("RETURN"), require = 0)
    private void packperf$levelEnd(CallbackInfo ci) {
        // LEVEL_END is stamped before the region exits, so both stamps lie inside the level region.
        GpuTime.stamp(GpuTime.LEVEL_END);
        Hitch.exit(Hitch.LEVEL);
    }

}
