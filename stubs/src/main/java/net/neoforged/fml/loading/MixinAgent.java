/*
 * Stand-in for the part of NeoForge's loader that applies mixins: a java agent that adds every
 * [[mixins]] config named by a META-INF/neoforge.mods.toml on the class path and transforms classes
 * as they load. Errors are logged to stderr and kept in ERRORS.
 */
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /** Failures of the transformer; the JVM would otherwise swallow them and load the class unpatched. */
    public static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        // The side is always CLIENT here, whereas NeoForge's loader sets it from the physical side
        // the game runs on.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (Config file : LoadingModList.get().getModFiles().values()) {
            List<Config> mixins = file.get("mixins");
            if (mixins != null) for (Config m : mixins) Mixins.addConfiguration(m.get("config"));
        }
        AgentMixinService.phases.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = AgentMixinService.factory.createTransformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                if (name == null || BUSY.get() || name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                        || name.startsWith("com/sun/") || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")) {
                    return null;
                }
                BUSY.set(true);
                try {
                    return transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'), bytes);
                } catch (Throwable t) {
                    ERRORS.add(t);
                    System.err.println("[mixin-agent] failed to transform " + name + ": " + t);
                    return null;
                } finally {
                    BUSY.set(false);
                }
            }
        });
    }
}
