/*
 * Observes the Iris-Flywheel program lookup and hands the key of each requested pipeline to
 * FlywheelPrewarm while the prewarm option is on. The hook only records: it never sets a return
 * value, so the original lookup and any compilation still happen as before.
 */
package dev.ukr.packperf.mixin;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.compile.PipelineCompiler;
import dev.ukr.packperf.FlywheelPrewarm;
import dev.ukr.packperf.PackPerf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.leonx.irisflw.flywheel.IrisFlwCompatGlProgramBase;

/**
 * Record each pipeline looked up in IrisInstancingPrograms.get when Flywheel prewarm is enabled.
 */
@Pseudo
@Mixin(targets = "top.leonx.irisflw.backend.IrisInstancingPrograms", remap = false)
public abstract class IrisFlwProgramsMixin {

    /**
     * The full descriptor selects the overload with five parameters; with require = 0, a signature
     * mismatch becomes a silent no-op instead of a load failure.
     */
    @Inject(method = "get(Ldev/engine_room/flywheel/api/instance/InstanceType;"
            + "Ldev/engine_room/flywheel/backend/compile/ContextShader;"
            + "Ldev/engine_room/flywheel/api/material/Material;"
            + "Ldev/engine_room/flywheel/backend/compile/PipelineCompiler$OitMode;Z)"
            + "Ltop/leonx/irisflw/flywheel/IrisFlwCompatGlProgramBase;", at = @At("HEAD"), require = 0)
    private void packperf$record(InstanceType<?> type, ContextShader ctx, Material material,
                                 PipelineCompiler.OitMode oit, boolean shadow,
                                 CallbackInfoReturnable<IrisFlwCompatGlProgramBase> cir) {
        // The option is checked on every lookup rather than once at load.
        if (PackPerf.flywheelPrewarm()) {
            // The shadow flag is passed on too, so shadow and normal variants of one pipeline are
            // recorded separately.
            FlywheelPrewarm.record(type, ctx, material, oit, shadow);
        }
    }
}
