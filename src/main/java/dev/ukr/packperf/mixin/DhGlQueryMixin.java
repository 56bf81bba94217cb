package dev.ukr.packperf.mixin;

import dev.ukr.packperf.GlTrack;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Answers DH's clear color query from the tracked state instead of asking the driver, when that state is known.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.lwjgl.lwjgl3.LWJGL3Service", remap = false)
public abstract class DhGlQueryMixin {

    /**
     * Runs before DH's own query; if the method is not found, DH keeps querying the driver.
     */
    @Inject(method = "glGetFloatv", at = @At("HEAD"), cancellable = true, require = 0)
    private void packperf$clearColor(int pname, float[] params, CallbackInfo ci) {
        // Cancels only when GlTrack filled params with a known color; otherwise DH's own query
        // runs as usual.
        if (pname == GL11.GL_COLOR_CLEAR_VALUE && GlTrack.clearColor(params)) ci.cancel();
    }
}
