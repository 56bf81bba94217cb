/*
 * Wraps SoundEngine.play in Hitch.soundEnter at its head and Hitch.soundExit at each return, so
 * Hitch can time how long one call to play keeps its calling thread waiting.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.Hitch;

import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hitch region for sound.play, where the render thread waits for the sound thread.
 */
@Mixin(value = SoundEngine.class, remap = false)
public abstract class HitchSoundMixin {

    /**
     * At HEAD the window opens before play does any of its own work, so all of the wait falls
     * inside it.
     */
    @Inject(method = "play", at = @At("HEAD"), require = 0)
    private void packperf$soundBegin(CallbackInfo ci) { Hitch.soundEnter(); }

    /**
     * Not reached when play throws; soundExit then never closes the window, and the next
     * soundEnter opens a new one.
     */
    @Inject(method = "play", at = @At("RETURN"), require = 0)
    private void packperf$soundEnd(CallbackInfo ci) { Hitch.soundExit(); }
}
