/*
 * Post-filters validForTrack: after the original method decides, a true result becomes false when
 * the ground gate is on and ImprintGround reports the entity is not near imprintable ground. A
 * false result is never changed.
 */
package dev.ukr.packperf.mixin;

import com.nine.softimprints.core.track.EntityTargetFilter;

import dev.ukr.packperf.ImprintGround;
import dev.ukr.packperf.PackPerf;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entities that are not near imprintable ground are reported as not valid for tracking.
 */
@Pseudo
@Mixin(targets = "com.nine.softimprints.core.track.EntityMotionTracker", remap = false)
public abstract class SoftImprintsMotionTrackerMixin {

    @Inject(method = "validForTrack", at = @At("RETURN"), cancellable = true, require = 0)
    private static void packperf$onlyOverImprintableGround(Entity entity,
                                                          EntityTargetFilter.Snapshot targetFilter, CallbackInfoReturnable<Boolean> cir) {
        // The original result is checked first, so the ground test runs only for entities the
        // tracker already accepted.
        if (cir.getReturnValueZ() && PackPerf.softImprintsGroundGate()
                && !ImprintGround.nearImprintable(entity)) {
            cir.setReturnValue(false);
        }
    }
}
