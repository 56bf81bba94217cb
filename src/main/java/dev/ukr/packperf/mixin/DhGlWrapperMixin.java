package dev.ukr.packperf.mixin;

import dev.ukr.packperf.GlTrack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers DH's getActiveTexture from the tracked texture binding when it is known,
 * so the driver is not queried.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftGLWrapper", remap = false)
public abstract class DhGlWrapperMixin {

    /**
     * Runs before DH's method; if that method is not found, DH keeps asking the driver.
     */
    @Inject(method = "getActiveTexture", at = @At("HEAD"), cancellable = true, require = 0)
    private void packperf$boundTexture(CallbackInfoReturnable<Integer> cir) {
        // A negative value means the binding is unknown.
        int v = GlTrack.texture2D();
        // Zero is a valid binding and is returned like any other value.
        if (v >= 0) cir.setReturnValue(v);
    }
}
