package dev.ukr.packperf.mixin;

import dev.ukr.packperf.GpuTime;

import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GPU timestamps around particle rendering.
 */
@Mixin(value = ParticleEngine.class, remap = false)
public abstract class HitchParticlesMixin {

    /**
     * The PARTICLES and PARTICLES_END stamps must stay distinct from the other ids passed to
     * GpuTime.stamp.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void packperf$particlesBegin(CallbackInfo ci) { GpuTime.stamp(GpuTime.PARTICLES); }

    /**
     * Not reached when render throws, so PARTICLES_END is then missing for that frame.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void packperf$particlesEnd(CallbackInfo ci) { GpuTime.stamp(GpuTime.PARTICLES_END); }

}
