package dev.ukr.packperf;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * Frame statistics overlay: FPS and frame time, 1% and 0.1% lows, worst frame, the active cap, GPU
 * time when available, and a frame-time graph whose dark segment is the work share of each frame.
 * Toggled with a key (default F7); with Shift held the key opens the settings screen instead.
 */
public final class FrameOverlay {
    public static final KeyMapping TOGGLE = new KeyMapping(
        "key.packperf.overlay", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F7, "key.categories.packperf");

    private static final int GRAPH_W = 200, GRAPH_H = 44, LINE_H = 10; // logical gui px
    private static final ResourceLocation GRAPH_TEX = ResourceLocation.fromNamespaceAndPath("packperf", "frame_graph");
    private static final int BG = 0xFF101010;

    private static DynamicTexture graphTex;
    private static long graphBuilt;

    private FrameOverlay() {}

    public static void registerKeys(net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent e) {
        e.register(TOGGLE);
    }

    public static void registerLayers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent e) {
        // drawn above all other GUI layers
        e.registerAboveAll(
            ResourceLocation.fromNamespaceAndPath("packperf", "frame_overlay"), FrameOverlay::render);
    }

    public static void onTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
        while (TOGGLE.consumeClick()) {
            // Shift+this opens the settings instead of toggling the overlay.
            if (Screen.hasShiftDown()) {
                var mc = Minecraft.getInstance();
                mc.setScreen(PackPerf.settingsScreen(mc.screen));
            } else {
                PackPerf.setOverlayShown(!PackPerf.overlayShown());
            }
        }
    }

    private static int barColor(float ms, float capMs) {
        // render always passes a positive capMs. At a 60 fps cap (16.7 ms), bars are green up to
        // 20 ms, yellow up to 28.3 ms and red beyond.
        float r = ms / capMs; // budget = the active cap's own frame period
        return r <= 1.2f ? 0xFF55DD55 : r <= 1.7f ? 0xFFEEDD44 : 0xFFEE5555;
    }

    private static int darker(int argb) {
        int r = ((argb >> 16) & 0xFF) * 6 / 10, g = ((argb >> 8) & 0xFF) * 6 / 10, b = (argb & 0xFF) * 6 / 10;
        // Each channel is scaled to 60% and alpha is forced opaque, e.g. 0x55DD55 becomes
        // 0x338433.
        return 0xFF00_0000 | r << 16 | g << 8 | b;
    }

    /** ARGB int → ABGR as expected by {@code NativeImage.setPixelRGBA}. */
    private static int abgr(int argb) {
        // Swaps the red and blue bytes and keeps alpha and green: 0xFFEE5555 becomes 0xFF5555EE.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | (argb & 0xFF) << 16;
    }

    private static void buildGraph(Minecraft mc, int have, float scaleMs, float capMs) {
        if (graphTex == null) {
            graphTex = new DynamicTexture(GRAPH_W, GRAPH_H, false);
            graphTex.setFilter(false, false);
            mc.getTextureManager().register(GRAPH_TEX, graphTex);
        }
        var img = graphTex.getPixels();
        if (img == null) return;
        int bg = abgr(BG);
        for (int y = 0; y < GRAPH_H; y++)
            for (int x = 0; x < GRAPH_W; x++) img.setPixelRGBA(x, y, bg);

        int n = Math.min(GRAPH_W, have); // newest right-aligned; remaining columns stay background
        for (int i = 0; i < n; i++) {
            float ms = FrameStats.period(n, i), w = FrameStats.work(n, i);
            // At least 1 px and at most the full height, which stands for scaleMs: 16.7 ms at
            // scaleMs 33.3 gives 22 px.
            int h = Math.max(1, Math.min(GRAPH_H, Math.round(ms / scaleMs * GRAPH_H)));
            // The work segment is clamped to the bar and drawn darker from the bottom up.
            int wh = Math.max(0, Math.min(h, Math.round(w / scaleMs * GRAPH_H)));
            int col = barColor(ms, capMs);
            int x = GRAPH_W - n + i;
            int c1 = abgr(col), c2 = abgr(darker(col));
            for (int y = 0; y < h; y++) img.setPixelRGBA(x, GRAPH_H - 1 - y, y < wh ? c2 : c1);
        }
        // This is at mid height or lower because scaleMs is at least twice capMs; it falls off the
        // bottom only for a very small capMs, which is why the range is checked.
        int capY = GRAPH_H - Math.round(capMs / scaleMs * GRAPH_H);
        if (capY >= 0 && capY < GRAPH_H) {
            for (int x = 0; x < GRAPH_W; x++) img.setPixelRGBA(x, capY, abgr(0xFFB0B0B0));
        }
        graphTex.upload();
    }

    private static void render(GuiGraphics g, net.minecraft.client.DeltaTracker delta) {
        if (!PackPerf.overlayShown()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        // Aggregation happens only here, so the figures refresh only while the overlay is drawn.
        FrameStats.update(System.nanoTime());
        int have = FrameStats.count();
        // Matches the minimum that FrameStats.update needs before any aggregate exists.
        if (have < 8) return;

        // Lay out in window pixels divided by the overlay's own scale, independent of the GUI scale;
        // the pose is scaled by s below to map that onto GUI coordinates.
        int k = PackPerf.overlayScale();
        double guiScale = mc.getWindow().getGuiScale();
        // E.g. overlay scale 2 at GUI scale 3 gives s ≈ 0.667, and a 1920 px wide window lays out
        // as 960 units.
        float s = (float) (k / guiScale);
        int screenW = mc.getWindow().getWidth() / k, screenH = mc.getWindow().getHeight() / k;
        int boxW = GRAPH_W + 6, boxH = 9 * LINE_H + 4;
        var corner = PackPerf.overlayCorner();
        int x0 = (corner == PackPerf.Corner.TOP_LEFT || corner == PackPerf.Corner.BOTTOM_LEFT) ? 4 : screenW - boxW - 4;
        int y0 = (corner == PackPerf.Corner.TOP_LEFT || corner == PackPerf.Corner.TOP_RIGHT) ? 4 : screenH - boxH - 4;

        int cap = Hitch.limitFps();
        // Without a cap, the current fps sets the budget, e.g. 144 fps gives 6.9 ms; 16.7 ms is
        // used before any fps exists.
        float capMs = cap > 0 ? 1000f / cap : (FrameStats.fps > 0 ? (float) (1000.0 / FrameStats.fps) : 16.7f);
        // The graph's full height never stands for less than 20 ms.
        float scaleMs = Math.max(2 * capMs, 20f);
        Font font = mc.font;

        g.pose().pushPose();
        g.pose().scale(s, s, 1f);
        g.fill(x0, y0, x0 + boxW, y0 + boxH, 0x99000000);
        int tx = x0 + 3, ty = y0 + 3;
        double low = FrameStats.low1;
        // At a cap of 60, the 1% low turns red below 48 and yellow below 57.
        int lowColor = cap <= 0 ? 0xFFFFFFFF : low < cap * 0.80 ? 0xFFEE5555 : low < cap * 0.95 ? 0xFFEEDD44 : 0xFFFFFFFF;

        g.drawString(font, String.format("FPS %.0f   %.1f ms", FrameStats.fps,
            FrameStats.fps > 0 ? 1000.0 / FrameStats.fps : 0), tx, ty, 0xFFFFFFFF, true);
        g.drawString(font, String.format("1%% low %.0f   0.1%% low %.0f", FrameStats.low1, FrameStats.low01),
            tx, ty + LINE_H, lowColor, true);
        g.drawString(font, String.format("worst %.1f ms" + (cap > 0 ? "   cap %d" : ""), FrameStats.worstMs, cap),
            tx, ty + 2 * LINE_H, 0xFFAAAAAA, true);
        float gpuAvg = GpuTime.recentAvg, gpuMax = GpuTime.recentMax;
        if (gpuMax > 0) {
            // Colored by the average, not the single highest sample.
            int gc = gpuAvg > capMs * 0.9f ? 0xFFEE5555 : gpuAvg > capMs * 0.6f ? 0xFFEEDD44 : 0xFFAAAAAA;
            g.drawString(font, String.format("gpu %.1f ms   max %.1f", gpuAvg, gpuMax), tx, ty + 3 * LINE_H, gc, true);
        }

        long now = System.nanoTime(); // texture rebuild throttled to 20Hz
        if (graphTex == null || now - graphBuilt > 50_000_000L) {
            graphBuilt = now;
            buildGraph(mc, have, scaleMs, capMs);
        }
        g.blit(GRAPH_TEX, x0 + 3, y0 + boxH - 4 - GRAPH_H, 0f, 0f, GRAPH_W, GRAPH_H, GRAPH_W, GRAPH_H);
        g.pose().popPose();
    }
}
