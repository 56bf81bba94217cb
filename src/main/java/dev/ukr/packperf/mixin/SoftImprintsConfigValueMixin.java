/*
 * Takes over ConfigValue.cast for enum-typed values given as strings and leaves every other case
 * to the original method. A per-class cache holds the result of the reflective fromId lookup,
 * including its absence, so getMethod runs at most once per enum class.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.PackPerf;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Casts string values of enum configs through the enum's static {@code fromId(String)} when it has one
 * (looked up once per class and cached), otherwise through {@code Enum.valueOf}.
 */
@Pseudo
@Mixin(targets = "com.nine.softimprints.config.ConfigValue", remap = false)
public abstract class SoftImprintsConfigValueMixin {

    @Unique private static final ConcurrentHashMap<Class<?>, Optional<Method>> packperf$fromId =
            new ConcurrentHashMap<>();

    @Shadow(remap = false) @Final public Class<?> clazz;

    @Inject(method = "cast", at = @At("HEAD"), cancellable = true, require = 0)
    private void packperf$castEnum(Object value, CallbackInfoReturnable<Object> cir) {
        if (!PackPerf.softImprintsConfigFix()) return;
        Class<?> c = this.clazz;
        // A null class, a non-enum class or a non-string value returns early and is cast by the
        // original code.
        if (c == null || !c.isEnum() || !(value instanceof String str)) return;

        Optional<Method> m = packperf$fromId.computeIfAbsent(c, cls -> {
            try {
                return Optional.of(cls.getMethod("fromId", String.class));
            } catch (NoSuchMethodException e) {
                // An empty Optional is cached for the failed lookup because ConcurrentHashMap
                // cannot hold null values.
                return Optional.empty();
            }
        });

        if (m.isPresent()) {
            try {
                // A null returned by fromId is used as is; only an invocation failure falls back.
                cir.setReturnValue(m.get().invoke(null, str));
                return;
            } catch (ClassCastException | ReflectiveOperationException ignored) {
                // fall back to valueOf
            }
        }
        // Enum.valueOf throws IllegalArgumentException for an unknown name, and that propagates
        // out of cast.
        cir.setReturnValue(Enum.valueOf((Class) c, str));
    }
}
