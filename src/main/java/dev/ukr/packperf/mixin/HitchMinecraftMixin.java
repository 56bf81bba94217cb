/*
 * Wraps Minecraft.runTick in Hitch.frameBegin and Hitch.frameEnd so that each frame is bounded.
 * Inside that frame, each call to tick and to GameRenderer.render is wrapped in Hitch.enter and
 * Hitch.exit with the TICK or RENDER region. The begin hooks fire just before the call and the
 * AFTER-shifted hooks just after it, so each enter pairs with an exit around the same call. With
 * require = 0, a target that is not found only leaves that hook out and does not stop the game
 * from loading.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.Hitch;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame bounds, and hitch regions for the ticks and the render of each frame.
 */
@Mixin(value = Minecraft.class, remap = false)
public abstract class HitchMinecraftMixin {

    /**
     * HEAD fires before anything else in runTick, so the frame is open before any region is
     * entered.
     */
    @Inject(method = "runTick(Z)V", at = @At("HEAD"), require = 0)
    private void packperf$frameBegin(CallbackInfo ci) { Hitch.frameBegin(); }

    /**
     * RETURN fires at each return of runTick, after the render region has been exited; a runTick
     * that throws never reaches it.
     */
    @Inject(method = "runTick(Z)V", at = @At("RETURN"), require = 0)
    private void packperf$frameEnd(CallbackInfo ci) { Hitch.frameEnd(); }

    // Around each call, so a frame that runs several ticks adds them all to the tick region.
    @Inject(method = "runTick(Z)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;tick()V"), require = 0)
    private void packperf$tickBegin(CallbackInfo ci) { Hitch.enter(Hitch.TICK); }

    @Inject(method = "runTick(Z)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;tick()V", shift = At.Shift.AFTER), require = 0)
    private void packperf$tickEnd(CallbackInfo ci) { Hitch.exit(Hitch.TICK); }

    @Inject(method = "runTick(Z)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;render(Lnet/minecraft/client/DeltaTracker;Z)V"), require = 0)
    private void packperf$renderBegin(CallbackInfo ci) { Hitch.enter(Hitch.RENDER); }

    @Inject(method = "runTick(Z)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;render(Lnet/minecraft/client/DeltaTracker;Z)V", shift = At.Shift.AFTER), require = 0)
    private void packperf$renderEnd(CallbackInfo ci) { Hitch.exit(Hitch.RENDER); }
}
