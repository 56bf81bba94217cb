/*
 * Tests patches on Xaero's World Map time budgets and texture upload benchmark, with one game
 * booted for the class. onRenderProcess is given 100,000,000 so its result reads as a share:
 * 10,000,000 is the default 10 percent, and 25,000,000 is the share kept while the map screen is
 * open.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import xaero.map.MapProcessor;
import xaero.map.MapWriter;
import xaero.map.graphics.TextureUploadBenchmark;
import xaero.map.gui.GuiMap;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XaeroTest {

    @BeforeAll
    static void start() throws Exception {
        Game.boot("xaero", null);
    }

    @Test
    void defaultsGiveShareTenBudget35000AndNoBenchmark() {
        assertEquals(10_000_000L, new MapProcessor().onRenderProcess(100_000_000L));
        assertEquals(35_000L, new MapWriter().onRender(1.0));
        TextureUploadBenchmark bench = new TextureUploadBenchmark();
        bench.pre();
        bench.post(0);
        // With the option on, pre and post record nothing; with it off, one pair records one
        // result.
        assertTrue(bench.results.isEmpty());
        PackPerf.XAERO_NO_GPU_SYNC.set(false);
        bench.pre();
        bench.post(0);
        assertEquals(1, bench.results.size());
        PackPerf.XAERO_NO_GPU_SYNC.set(true);
    }

    @Test
    void worldMapOpenKeepsXaerosShare() {
        Game.mc.setScreen(new GuiMap());
        assertEquals(25_000_000L, new MapProcessor().onRenderProcess(100_000_000L));
        Game.mc.setScreen(null);
    }

    /**
     * OrderAnnotation gives unannotated methods a default order below Integer.MAX_VALUE, so this
     * test runs last and the others read the unedited file.
     */
    @Test
    @Order(Integer.MAX_VALUE) // rewrites the config
    void outOfRangeShareIsCorrectedAndTheBudgetNeverRaised() throws Exception {
        var file = Game.dir.resolve("config/packperf-client.toml");
        Files.writeString(file, Files.readString(file).replace("uploadFrameShare = 10", "uploadFrameShare = 2")
                .replace("mapWriteFrameShare = 0.035", "mapWriteFrameShare = 0.087"));
        Main.MODS.get(0).loadConfigs();
        assertEquals(10_000_000L, new MapProcessor().onRenderProcess(100_000_000L));
        assertEquals(86_960L, new MapWriter().onRender(1.0));
    }
}
