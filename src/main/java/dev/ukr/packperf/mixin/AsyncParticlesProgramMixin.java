/*
 * Redirects each glGetInteger call inside the renderer's compute method through one hook that
 * changes only the current-program query and only while the PackPerf switch is on.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.PackPerf;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When enabled, AsyncParticles' current program query in compute is answered with 0 instead of asking the driver.
 */
@Pseudo
@Mixin(targets = "neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration.opengl.GlTfParticleRenderer", remap = false)
public abstract class AsyncParticlesProgramMixin {

    @Redirect(method = "compute", require = 0, at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11C;glGetInteger(I)I", remap = false))
    private int packperf$noProgramQuery(int pname) {
        // Both conditions must hold, so any other pname still reaches the driver.
        if (pname == GL20C.GL_CURRENT_PROGRAM && PackPerf.asyncParticlesNoProgramQuery()) return 0;
        return GL11C.glGetInteger(pname);
    }
}
