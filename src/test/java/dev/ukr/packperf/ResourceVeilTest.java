/*
 * Tests two client patches: a set of file paths that each PathPackResources gains and then answers
 * lookups from, and a filter that drops Veil's missing-uniform warnings. The set is read by
 * reflection from a field named packperf$index and may not be set yet when a lookup returns, so
 * awaitIndex polls for it. One game is booted for the whole class, so tests that switch an option
 * off set it back at their end.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import foundry.veil.Veil;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

class ResourceVeilTest {
    static Field index;

    @BeforeAll
    static void start() throws Exception {
        Game.boot("resources", null);
        index = PathPackResources.class.getDeclaredField("packperf$index");
        index.setAccessible(true);
    }

    /**
     * Each file holds its own path as text; reusing a name adds files to that folder.
     */
    static Path pack(String name, String... files) throws Exception {
        Path root = Game.dir.resolve(name);
        for (String f : files) {
            Path p = root.resolve(f);
            Files.createDirectories(p.getParent());
            Files.writeString(p, f);
        }
        return root;
    }

    static boolean found(PathPackResources pack, String location) {
        return pack.getResource(PackType.CLIENT_RESOURCES, ResourceLocation.parse(location)) != null;
    }

    @SuppressWarnings("unchecked")
    static Set<String> awaitIndex(PathPackResources pack) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 seconds, then returns the field as it is,
        // possibly null.
        for (int i = 0; i < 500 && index.get(pack) == null; i++) Thread.sleep(10);
        return (Set<String>) index.get(pack);
    }

    @Test
    void missesAreAnsweredFromTheIndex() throws Exception {
        Path root = pack("pack", "assets/test/a.txt", "assets/test/Upper.TXT", "data/test/b.json");
        PathPackResources pack = new PathPackResources(root);
        assertTrue(found(pack, "test:a.txt"));
        Set<String> keys = awaitIndex(pack);
        // Paths are relative to the pack root and lower-cased: Upper.TXT is stored as upper.txt.
        assertEquals(Set.of("assets/test/a.txt", "assets/test/upper.txt", "data/test/b.json"), keys);
        pack("pack", "assets/test/late.txt");
        assertFalse(found(pack, "test:late.txt")); // the index answered, not the file system
        assertTrue(found(pack, "test:a.txt"));
    }

    @Test
    void withoutAnIndexTheFileSystemAnswers() throws Exception {
        // Indexing a pack whose folder is missing fails; it is never tried again.
        Path root = Game.dir.resolve("late-pack");
        PathPackResources failed = new PathPackResources(root);
        assertFalse(found(failed, "test:a.txt"));
        // The wait lets the failed indexing finish before the folder is created, so the later hit
        // can only come from the file system.
        Thread.sleep(200);
        pack("late-pack", "assets/test/a.txt");
        Thread.sleep(200);
        assertTrue(found(failed, "test:a.txt"));
        assertNull(index.get(failed));

        // Switched off before the pack is built: even a file added after the first lookup is
        // found, and no index is stored.
        PackPerf.RESOURCE_INDEX.set(false);
        PathPackResources off = new PathPackResources(pack("off-pack", "assets/test/a.txt"));
        assertTrue(found(off, "test:a.txt"));
        Thread.sleep(200);
        pack("off-pack", "assets/test/late.txt");
        assertTrue(found(off, "test:late.txt"));
        assertNull(index.get(off));
        PackPerf.RESOURCE_INDEX.set(true);
    }

    @Test
    void veilUniformWarningsAreDroppedOnce() throws Exception {
        // The notice is logged once at boot; split with limit -1 keeps trailing empty pieces, so
        // the piece count minus one is the exact number of occurrences.
        assertEquals(1, Game.bootLog.split("Veil uniform warnings silenced", -1).length - 1, Game.bootLog);
        Logger quiet = Veil.LOGGER;
        VeilLoggerPatch.install();
        assertSame(quiet, Veil.LOGGER);
        String err = Game.captureErr(() -> {
            Veil.LOGGER.warn("Shader program could not find uniform named {}", "ColorModulator");
            Veil.LOGGER.warn("Shader compile failed for {}", "veil:blit");
        });
        assertFalse(err.contains("ColorModulator"), err);
        assertTrue(err.contains("WARN Veil - Shader compile failed for veil:blit"), err);
    }

    @Test
    void veilUniformWarningsPassWithTheOptionOff() throws Exception {
        PackPerf.QUIET_VEIL.set(false);
        String err = Game.captureErr(() ->
                Veil.LOGGER.warn("Shader program could not find uniform named {}", "ColorModulator"));
        PackPerf.QUIET_VEIL.set(true);
        assertTrue(err.contains("WARN Veil - Shader program could not find uniform named ColorModulator"), err);
    }
}
