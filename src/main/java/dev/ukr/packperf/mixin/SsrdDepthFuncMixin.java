package dev.ukr.packperf.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import dev.ukr.packperf.PackPerf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the {@code GL11.glGetInteger} calls in
 * {@code VanillaSubLevelRenderDispatcher.ssd$preRender}. For
 * {@code GL_DEPTH_FUNC} queries it returns the depth function last applied
 * through {@code GlStateManager} (the {@code func} field of its static
 * {@code DepthState}) instead of querying the driver.
 *
 * <p>The real query is still issued when the cached value falls outside the
 * legal {@code GL_NEVER .. GL_ALWAYS} range, for any other parameter, or when
 * the feature is disabled. If the reflective lookup fails once, the cache is
 * disabled for the rest of the session and every call goes to
 * {@code GL11.glGetInteger}.
 *
 * <p>{@code @Pseudo} with a string target lets the mixin load without Sable
 * being present.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher",
        priority = 1500, remap = false)
public abstract class SsrdDepthFuncMixin {

    private static Field packperf$depth;
    private static Field packperf$func;
    private static boolean packperf$failed;

    /**
     * require = 0 leaves the mixin harmless when no call matches.
     */
    @Redirect(method = "/.*ssd\\$preRender/",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/GL11;glGetInteger(I)I",
                    remap = false),
            require = 0)
    private int packperf$trackedDepthFunc(int pname) {
        if (pname != GL11.GL_DEPTH_FUNC || packperf$failed || !PackPerf.sableDepthFuncCache()) {
            return GL11.glGetInteger(pname);
        }
        try {
            if (packperf$depth == null) {
                for (Field f : GlStateManager.class.getDeclaredFields()) {
                    // Matches by the field type's simple-name suffix rather than the field name,
                    // and the first static match wins.
                    if (Modifier.isStatic(f.getModifiers())
                            && f.getType().getSimpleName().endsWith("DepthState")) {
                        f.setAccessible(true);
                        Field func = f.getType().getDeclaredField("func");
                        func.setAccessible(true);
                        // The field is assigned before packperf$depth so that a non-null
                        // packperf$depth always means packperf$func is ready; a failed func lookup
                        // leaves both unset.
                        packperf$func = func;
                        packperf$depth = f;
                        break;
                    }
                }
                if (packperf$depth == null) {
                    throw new NoSuchFieldException("DepthState");
                }
            }
            int v = packperf$func.getInt(packperf$depth.get(null));
            // An out-of-range value falls back to the driver for this call only and does not
            // disable the cache.
            if (v >= GL11.GL_NEVER && v <= GL11.GL_ALWAYS) {
                return v;
            }
        } catch (Throwable t) {
            // Any failure, including linkage errors, sets this flag, which nothing resets.
            packperf$failed = true;
        }
        return GL11.glGetInteger(pname);
    }
}
