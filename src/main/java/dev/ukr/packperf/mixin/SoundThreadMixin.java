/*
 * Hooks the sound engine's executor so Hitch learns which thread runs sound work and gets every
 * task the executor wraps for timing; require = 0 skips a hook whose target method is absent.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.Hitch;

import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Registers the sound executor thread and wraps its tasks for timing. */
@Mixin(value = SoundEngineExecutor.class, remap = false)
public abstract class SoundThreadMixin {
    /**
     * At the head of the executor's run, Thread.currentThread() is the sound thread itself.
     */
    @Inject(method = "run", at = @At("HEAD"), require = 0)
    private void packperf$soundThreadStart(final CallbackInfo ci) {
        Hitch.soundThreadStarted(Thread.currentThread());
    }

    @Inject(method = "wrapRunnable", at = @At("RETURN"), cancellable = true, require = 0)
    private void packperf$timeTask(final Runnable task, final CallbackInfoReturnable<Runnable> cir) {
        // Hitch's wrapper around the runnable that wrapRunnable built is returned instead.
        cir.setReturnValue(Hitch.timedSoundTask(cir.getReturnValue()));
    }
}
