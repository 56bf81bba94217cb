/*
 * At the head of CascadeParticle.tick, removes the particle and cancels the rest of its tick when
 * it lies within PackPerf.cascadeNearBlocks() of the main camera. The target is named only by a
 * string and marked @Pseudo. Extending TextureSheetParticle lets the hook read x, y, z and call
 * remove() directly.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.PackPerf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes Particular's cascade particles that tick closer to the camera than cascadeNearBlocks().
 */
@Pseudo
@Mixin(targets = "com.leclowndu93150.particular.particles.CascadeParticle", remap = false)
public abstract class ParticularCascadeCullMixin extends TextureSheetParticle {

    // Never called: only there to satisfy the compiler for the superclass.
    private ParticularCascadeCullMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0)
    private void packperf$cullNearCamera(CallbackInfo ci) {
        double near = PackPerf.cascadeNearBlocks();
        // 0 is off.
        if (near <= 0) return;
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Squared distances are compared, so no square root is taken. With near = 2.5 the limit is
        // 6.25: a particle 2 blocks away (4 < 6.25) is removed, and one exactly 2.5 away is kept.
        if (cam.distanceToSqr(x, y, z) < near * near) {
            remove();
            ci.cancel();
        }
    }
}
