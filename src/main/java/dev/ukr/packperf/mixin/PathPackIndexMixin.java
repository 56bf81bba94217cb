/*
 * Adds a lazily built set of file paths to each PathPackResources and uses it to short-circuit
 * getResource for names the pack lacks. The first lookup with the option on starts a background
 * walk of the pack root; until it publishes the set, every lookup falls through to vanilla.
 * Afterwards a key absent from the set returns null at once, while a present key still goes
 * through vanilla's normal read.
 */
package dev.ukr.packperf.mixin;

import dev.ukr.packperf.PackPerf;

import java.io.InputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Indexes all files of the pack once on a background thread, then answers lookups of
 * missing resources without touching the filesystem.
 *
 * Keys are lowercased, so the index can report a file as present that vanilla then does not find.
 */
@Mixin(value = PathPackResources.class, remap = false)
public abstract class PathPackIndexMixin {

    @Unique private static final Logger packperf$LOG = LoggerFactory.getLogger("packperf");

    @Shadow @Final private Path root;

    // Written by the index thread and read without locking; null until indexing is done
    @Unique private volatile Set<String> packperf$index;
    /**
     * Set once before the builder starts and never cleared, so a pack whose indexing failed is not
     * retried.
     */
    @Unique private volatile boolean packperf$started;

    @Inject(method = "getResource(Lnet/minecraft/server/packs/PackType;"
            + "Lnet/minecraft/resources/ResourceLocation;)"
            + "Lnet/minecraft/server/packs/resources/IoSupplier;", at = @At("HEAD"), cancellable = true, require = 0)
    private void packperf$quickMiss(PackType packType, ResourceLocation location,
                                    CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        Set<String> idx = packperf$index;
        if (idx == null) {
            if (!packperf$started && PackPerf.resourceIndex()) {
                packperf$started = true;
                Path r = root;
                Thread t = new Thread(() -> packperf$build(r), "packperf-pack-index");
                // Daemon and lowest priority, so the walk does not hold the JVM open at exit.
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
            return;
        }
        // Example: CLIENT_RESOURCES with minecraft:textures/Block/stone.png becomes
        // assets/minecraft/textures/block/stone.png, the same relative form that packperf$build
        // stores.
        String key = (packType.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath())
                .toLowerCase(Locale.ROOT);
        // Only misses are answered; a hit returns without cancelling, so vanilla does the actual
        // read.
        if (!idx.contains(key)) cir.setReturnValue(null);
    }

    @Unique
    private void packperf$build(Path r) {
        long t0 = System.nanoTime();
        try (Stream<Path> walk = Files.walk(r, FileVisitOption.FOLLOW_LINKS)) {
            Set<String> set = new HashSet<>();
            walk.forEach(p -> {
                if (Files.isDirectory(p)) return;
                // Backslashes become slashes so Windows paths match the keys built in quickMiss.
                String rel = r.relativize(p).toString().replace('\\', '/');
                set.add(rel.toLowerCase(Locale.ROOT));
            });
            // The set is published through the volatile field only once it is fully built, so
            // readers never see a partial set.
            packperf$index = set;
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            // Logs only for large or slow packs, for example 25,000 files or 600 ms.
            if (set.size() > 20_000 || ms > 500) {
                packperf$LOG.info("[packperf] indexed pack {}: {} files in {} ms",
                        r.getFileName(), set.size(), ms);
            }
        } catch (Throwable t) {
            packperf$LOG.debug("[packperf] could not index pack {}: {}", r, t.toString());
            // leave index null, vanilla lookups proceed unchanged
        }
    }
}
