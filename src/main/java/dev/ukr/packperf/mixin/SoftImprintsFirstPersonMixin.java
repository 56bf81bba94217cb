package dev.ukr.packperf.mixin;

import dev.ukr.packperf.ImprintGround;
import dev.ukr.packperf.PackPerf;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips first person contact capture unless the player is near imprintable ground.
 * The check runs at most once per game tick and its result is reused for the frames in between.
 */
@Pseudo
@Mixin(targets = "com.nine.softimprints.core.contact.model.render.FirstPersonContactCapturer", remap = false)
public abstract class SoftImprintsFirstPersonMixin {

    /**
     * Starting at Long.MIN_VALUE makes the first call always run the check.
     */
    @Unique  private static long packperf$checkedTick = Long.MIN_VALUE;
    /**
     * Defaults to true, so capture is allowed until a check has run.
     */
    @Unique private static boolean packperf$near = true;

    @Inject(method = "captureIfApplicable", at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$onlyOverImprintableGround(float partialTick, CallbackInfo ci) {
        // With the gate off, or before a player and level exist, capture runs as usual.
        if (!PackPerf.softImprintsGroundGate()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        long tick = mc.level.getGameTime();
        // Keyed on game time, so all frames within one tick reuse one result.
        if (tick != packperf$checkedTick) {
            packperf$checkedTick = tick;
            // Static state, so the result is shared by every call in the same tick.
            packperf$near = ImprintGround.nearImprintable(mc.player);
        }
        if (!packperf$near) ci.cancel();
    }
}
