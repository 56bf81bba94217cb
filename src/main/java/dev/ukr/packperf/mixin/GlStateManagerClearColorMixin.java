/*
 * Hooks three GlStateManager setters at their head and copies each argument into GlTrack. The
 * hooks only observe and never cancel, so the real GL call still runs after the tracked value is
 * updated.
 */
package dev.ukr.packperf.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import dev.ukr.packperf.GlTrack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Track clear color, framebuffer binding and depth mask so the state can be used elsewhere.
 */
@Mixin(value = GlStateManager.class, remap = false)
public abstract class GlStateManagerClearColorMixin {

    /**
     * At HEAD the value is recorded before the GL call runs, even if that call later fails.
     */
    @Inject(method = "_clearColor", at = @At("HEAD"), require = 0)
    private static void packperf$trackClearColor(float r, float g, float b, float a, CallbackInfo ci) {
        GlTrack.clearColorSet(r, g, b, a);
    }


    @Inject(method = "_glBindFramebuffer", at = @At("HEAD"), require = 0)
    private static void packperf$trackFramebuffer(int target, int framebuffer, CallbackInfo ci) {
        // The target goes along with the id, since a framebuffer binding applies to a specific
        // target.
        GlTrack.fboBind(target, framebuffer);
    }

    @Inject(method = "_depthMask", at = @At("HEAD"), require = 0)
    private static void packperf$trackDepthMask(boolean flag, CallbackInfo ci) {
        GlTrack.depthMaskSet(flag);
    }

}
