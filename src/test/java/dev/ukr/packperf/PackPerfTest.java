/*
 * Boots the client once with a config that sets the overlay scale to 3, then checks the mod's
 * construction, its client config spec, the written file and the key and GUI layer registrations.
 * The steps depend on their order: the getter is read before boot to see its fallback, the file is
 * read after boot to see the defaults it gained, and only then is the file edited and reloaded.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.MixinAgent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class PackPerfTest {

    @Test
    void constructedAsTheClientDoesAndConfigRules() throws Exception {
        // Before the file is loaded the getter gives its fallback, whatever the file says.
        assertFalse(PackPerf.SPEC.isLoaded());
        // The fallback is 2, the same value an out-of-range entry is reset to further down.
        assertEquals(2, PackPerf.overlayScale());

        Game.boot("packperf", "[overlay]\nscale = 3\n");
        // Checked first so that a mixin that failed to apply is reported with its errors, not as a
        // later, unrelated failure.
        assertTrue(MixinAgent.ERRORS.isEmpty(), () -> "mixin errors: " + MixinAgent.ERRORS);
        ModContainer mod = Main.MODS.get(0);
        assertEquals("packperf", mod.getModId());
        // Identity, not equality: the container holds the very SPEC instance under the CLIENT
        // type.
        assertSame(PackPerf.SPEC, mod.getConfig(ModConfig.Type.CLIENT));

        // A hand-edited value is returned; the file gets every other section with its defaults.
        assertEquals(3, PackPerf.overlayScale());
        String file = Game.read("config/packperf-client.toml");
        for (String section : new String[]{"xaero_world_map", "soft_imprints", "vivid_move", "sophisticated_backpacks",
                "flywheel", "gl_queries", "resource_index", "overlay", "particles", "sound", "frame_limiter",
                "log_noise", "frame_hitch_log"}) {
            assertTrue(file.contains("[" + section + "]"), section);
        }
        assertTrue(file.contains("# Screen corner of the overlay."));

        // An out-of-range value comes back as its default, in memory and in the file.
        Files.writeString(Game.dir.resolve("config/packperf-client.toml"), file.replace("scale = 3", "scale = 99"));
        mod.loadConfigs();
        assertEquals(2, PackPerf.overlayScale());
        assertTrue(Game.read("config/packperf-client.toml").contains("scale = 2"));

        // The mod list's config button and the key and layer registrations.
        var screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null);
        assertSame(mod, ((ConfigurationScreen) screen).mod);
        assertTrue(Main.KEYS.contains(FrameOverlay.TOGGLE));
        assertTrue(Game.mc.gui.layers.containsKey(ResourceLocation.fromNamespaceAndPath("packperf", "frame_overlay")));
    }
}
