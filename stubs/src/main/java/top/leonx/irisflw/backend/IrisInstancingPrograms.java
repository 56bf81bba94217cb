/*
 * Stand-in for Iris-Flywheel's program set: a new instance stands for each shader reload. get()
 * compiles a program on the first lookup of a key and caches it. A shader whose source belongs to a
 * mod that is not loaded cannot be compiled.
 */
package top.leonx.irisflw.backend;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.compile.PipelineCompiler;
import dev.engine_room.flywheel.lib.material.CutoutShaders;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.LoadingModList;
import top.leonx.irisflw.flywheel.IrisFlwCompatGlProgramBase;

public class IrisInstancingPrograms {
    private static volatile IrisInstancingPrograms current;
    private final Map<List<Object>, IrisFlwCompatGlProgramBase> programs = new ConcurrentHashMap<>();
    public int compiled;

    public static IrisInstancingPrograms get() { return current; }

    /** A shader reload: a new, empty program set. */
    public static IrisInstancingPrograms reload() { return current = new IrisInstancingPrograms(); }

    public IrisFlwCompatGlProgramBase get(InstanceType<?> type, ContextShader ctx, Material material,
                                          PipelineCompiler.OitMode oit, boolean shadow) {
        List<Object> key = List.of(type, ctx, material.light(), material.shaders(), material.cutout() != CutoutShaders.OFF, oit, shadow);
        IrisFlwCompatGlProgramBase p = programs.get(key);
        if (p == null) {
            for (ResourceLocation src : List.of(type.vertexShader(), material.light().source(),
                    material.shaders().vertexSource(), material.shaders().fragmentSource())) {
                if (LoadingModList.get().getModFileById(src.getNamespace()) == null) {
                    throw new IllegalStateException("shader source not found: " + src);
                }
            }
            p = new IrisFlwCompatGlProgramBase(key.toString());
            programs.put(key, p);
            compiled++;
        }
        return p;
    }
}
