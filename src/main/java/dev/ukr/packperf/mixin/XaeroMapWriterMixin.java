/*
 * Replaces the 86960 budget literal in MapWriter.onRender with the smaller of it and PackPerf's
 * value, so the setting can only lower the budget.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.PackPerf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Caps Xaero's map-writer budget constant at the configured value. */
@Pseudo
@Mixin(targets = "xaero.map.MapWriter", remap = false)
public abstract class XaeroMapWriterMixin {
    @ModifyConstant(method = "onRender", constant = @Constant(longValue = 86960L), require = 0)
    private long packperf$writeBudget(final long original) {
        // A configured 40000 yields 40000; 100000 yields 86960.
        return Math.min(original, PackPerf.xaeroWriteNanosPerMs());
    }
}
