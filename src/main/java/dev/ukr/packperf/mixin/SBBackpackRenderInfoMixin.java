/*
 * Wraps fromPhysicalStack with a lookup at its head and a store at its return, sharing one static
 * table of 64 slots guarded by the keys array's monitor. A hit cancels the original method and
 * returns the remembered BackpackRenderInfo; a miss lets it run, and the return hook then records
 * the result.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.PackPerf;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackRenderInfo;
import net.p3pp3rf1y.sophisticatedcore.init.ModCoreDataComponents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caches the results of fromPhysicalStack in a small ring buffer, keyed by the identity of the
 * stack's render info component.
 */
@Pseudo
@Mixin(value = BackpackRenderInfo.class, remap = false)
public abstract class SBBackpackRenderInfoMixin {

    @Unique private static final int packperf$SIZE = 64;
    /**
     * Parallel arrays: slot i of keys holds the component instance whose result sits in slot i of
     * values.
     */
    @Unique private static final Object[] packperf$keys = new Object[packperf$SIZE];
    @Unique private static final BackpackRenderInfo[] packperf$values = new BackpackRenderInfo[packperf$SIZE];
    /**
     * Next slot to overwrite; it wraps from 63 back to 0, so the oldest stored entry is replaced
     * first.
     */
    @Unique private static int packperf$next;

    @Inject(method = "fromPhysicalStack", at = @At("HEAD"), cancellable = true, require = 0)
    private static void packperf$cached(ItemStack backpack, CallbackInfoReturnable<BackpackRenderInfo> cir) {
        if (!PackPerf.sbRenderInfoCache()) return;
        CustomData key = backpack.get(ModCoreDataComponents.RENDER_INFO_TAG);
        // Stacks without the render info component are never cached and always take the original
        // path.
        if (key == null) return;
        synchronized (packperf$keys) {
            for (int i = 0; i < packperf$SIZE; i++) {
                // Reference equality, not equals: an equal but separately created component misses
                // and gets its own slot.
                if (packperf$keys[i] == key) {
                    cir.setReturnValue(packperf$values[i]);
                    return;
                }
            }
        }
    }

    @Inject(method = "fromPhysicalStack", at = @At("RETURN"), require = 0)
    private static void packperf$store(ItemStack backpack, CallbackInfoReturnable<BackpackRenderInfo> cir) {
        if (!PackPerf.sbRenderInfoCache()) return;
        CustomData key = backpack.get(ModCoreDataComponents.RENDER_INFO_TAG);
        if (key == null) return;
        synchronized (packperf$keys) {
            // Skips the store when the same key is already present, for example after another
            // thread stored it between the head check and this return.
            for (int i = 0; i < packperf$SIZE; i++) if (packperf$keys[i] == key) return;
            packperf$keys[packperf$next] = key;
            packperf$values[packperf$next] = cir.getReturnValue();
            packperf$next = (packperf$next + 1) % packperf$SIZE;
        }
    }
}
