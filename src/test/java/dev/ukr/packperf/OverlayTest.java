/*
 * Tests the frame overlay that Gui.render draws. GuiGraphics collects the texts, fills and blits
 * drawn, so tests can assert on their text, colour, position and texture. The tests run in @Order
 * on a shared FrameStats and shared options. Later tests rely on earlier state: frames already
 * counted, the cap of 60 set before the graph check, and FrameStats refreshing at most every 250
 * ms.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OverlayTest {
    static final KeyboardHandler KEYS = new KeyboardHandler();

    @BeforeAll
    static void start() throws Exception {
        Game.boot("overlay", null);
    }

    static GuiGraphics draw() {
        GuiGraphics g = new GuiGraphics();
        Game.mc.gui.render(g, DeltaTracker.ONE);
        return g;
    }

    static void press(int key, int action) {
        KEYS.keyPress(Game.mc.getWindow().getWindow(), key, 0, action, 0);
    }

    @Test
    @Order(1)
    void nothingUnderEightFramesOrWithHiddenGui() {
        Game.frames(5);
        // Only 5 frames have run, fewer than eight. After 10 frames the overlay would draw, so the
        // second empty result comes from hideGui alone.
        assertTrue(draw().texts.isEmpty());
        Game.frames(5);
        Game.mc.options.hideGui = true;
        assertTrue(draw().texts.isEmpty());
        Game.mc.options.hideGui = false;
    }

    @Test
    @Order(2)
    void lowsAndWorstOfKnownFrames() throws Exception {
        Thread.sleep(300); // past FrameStats' 4 Hz refresh
        // Frame times are 10 ms, except 40 ms at i = 150, 250, …, 950 (nine frames) and 100 ms at
        // i = 500.
        for (int i = 0; i < 1000; i++) FrameStats.push(i == 500 ? 100_000_000L : i % 100 == 50 && i > 50 ? 40_000_000L : 10_000_000L, 1);
        FrameStats.update(System.nanoTime());
        // The last 10 s are 964 frames; their worst 10 (100 + 9 x 40 ms) give the 1% low, the single
        // worst the 0.1% low.
        assertEquals(10_000 / 460.0, FrameStats.low1, 0.01);
        // Worked: the worst ten add up to 100 + 9 × 40 = 460 ms, an average of 46 ms, which gives
        // 1000 / 46 = 10000 / 460 ≈ 21.7 fps; the single worst frame of 100 ms gives 10 fps.
        assertEquals(10, FrameStats.low01, 0.01);
        assertEquals(100, FrameStats.worstMs, 0.01);
    }

    @Test
    @Order(3)
    void framesThroughRunTickAreShownWithTheirGraph() throws Exception {
        Game.mc.options.framerateLimit = 60;
        Thread.sleep(300); // past FrameStats' 4 Hz refresh
        Game.frames(80);
        GuiGraphics g = draw();
        String fps = g.texts.get(0).text();
        // The FPS text has a four-character prefix, and the number runs up to the next space.
        double shown = Double.parseDouble(fps.substring(4, fps.indexOf(' ', 4)));
        assertTrue(shown > 50 && shown < 62, fps);
        assertTrue(g.texts.get(2).text().endsWith("cap 60"), g.texts.get(2).text());
        ResourceLocation graph = ResourceLocation.fromNamespaceAndPath("packperf", "frame_graph");
        assertEquals(graph, g.blits.get(0).texture());
        NativeImage img = Game.mc.getTextureManager().getTexture(graph).getPixels();
        // Newest bar at the right in green (ABGR) with its work share darker at the bottom, background
        // above it, the grey cap line at 16.7 of 33.3 ms.
        assertEquals(0xFF338433, img.getPixelRGBA(199, 43));
        assertEquals(0xFF55DD55, img.getPixelRGBA(199, 30));
        assertEquals(0xFF101010, img.getPixelRGBA(199, 2));
        assertEquals(0xFFB0B0B0, img.getPixelRGBA(0, 22));
    }

    @Test
    @Order(4)
    void lowLineColourAgainstTheCap() {
        int[] expected = {0xFFEE5555, 0xFFEEDD44, 0xFFFFFFFF};
        double[] lows = {47, 50, 58};
        for (int i = 0; i < 3; i++) {
            FrameStats.update(System.nanoTime());
            FrameStats.low1 = lows[i]; // kept: the next refresh is 250 ms away
            // With the cap still at 60 from the earlier test, a low of 47 is drawn red, 50 yellow
            // and 58 white.
            assertEquals(expected[i], draw().texts.get(1).color(), "low " + lows[i]);
        }
    }

    @Test
    @Order(5)
    void cornerAndScaleInWindowPixels() {
        Game.mc.getWindow().setGuiScale(3);
        PackPerf.OVERLAY_CORNER.set(PackPerf.Corner.BOTTOM_LEFT);
        GuiGraphics.Fill box = draw().fills.get(0);
        // 2 window pixels per overlay pixel: 4 overlay px from the left and bottom of 1920 x 1080.
        assertEquals(8, box.x0() * 3, 0.01);
        assertEquals(1080 - 8, box.y1() * 3, 0.01);
        PackPerf.OVERLAY_CORNER.set(PackPerf.Corner.TOP_RIGHT);
        box = draw().fills.get(0);
        assertEquals(1920 - 8, box.x1() * 3, 0.01);
        assertEquals(8, box.y0() * 3, 0.01);
        Game.mc.getWindow().setGuiScale(2);
    }

    @Test
    @Order(6)
    void f7FlipsShownAndShiftF7OpensTheSettings() throws Exception {
        // 296 is GLFW_KEY_F7 and 340 is GLFW_KEY_LEFT_SHIFT; action 1 is GLFW_PRESS and 0 is
        // GLFW_RELEASE.
        press(296, 1);
        press(296, 0);
        Game.mc.tick();
        assertFalse(PackPerf.overlayShown());
        // Toggling writes the new value to packperf-client.toml, so the setting persists.
        assertTrue(Game.read("config/packperf-client.toml").contains("shown = false"));
        assertTrue(draw().texts.isEmpty());

        Screen current = new Screen();
        Game.mc.setScreen(current);
        press(340, 1);
        press(296, 1);
        // This tick runs while Shift and F7 are both held, so it sees the combination and not F7
        // on its own.
        Game.mc.tick();
        press(296, 0);
        press(340, 0);
        ConfigurationScreen screen = (ConfigurationScreen) Game.mc.screen;
        assertEquals("packperf", screen.mod.getModId());
        assertSame(current, screen.parent);
        // Shift+F7 opens the settings without toggling, so the overlay stays hidden.
        assertFalse(PackPerf.overlayShown());
    }
}
