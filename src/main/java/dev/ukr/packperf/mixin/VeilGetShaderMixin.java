/*
 * Makes Veil's getShader return null whenever GlTrack.irisQuad is set; @Pseudo and require = 0 let
 * this load without Veil present.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.GlTrack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Veil reports no active shader while an Iris quad is being drawn.
 */
@Pseudo
@Mixin(targets = "foundry.veil.api.client.render.VeilRenderSystem", remap = false)
public abstract class VeilGetShaderMixin {
    @Inject(method = "getShader()Lfoundry/veil/api/client/render/shader/program/ShaderProgram;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$noShaderDuringIrisQuad(final CallbackInfoReturnable cir) {
        // A return value set at HEAD cancels the call, so Veil's own lookup never runs while the
        // flag is true.
        if (GlTrack.irisQuad) cir.setReturnValue(null);
    }
}
