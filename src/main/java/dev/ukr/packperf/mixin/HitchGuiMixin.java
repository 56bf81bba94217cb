package dev.ukr.packperf.mixin;

import dev.ukr.packperf.Hitch;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hitch region for the HUD.
 */
@Mixin(value = Gui.class, remap = false)
public abstract class HitchGuiMixin {

    /**
     * The GUI region must be entered and exited with the same id.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void packperf$guiBegin(CallbackInfo ci) { Hitch.enter(Hitch.GUI); }

    /**
     * A RETURN injection does not run when render throws, so the GUI region is then left open.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void packperf$guiEnd(CallbackInfo ci) { Hitch.exit(Hitch.GUI); }

}
