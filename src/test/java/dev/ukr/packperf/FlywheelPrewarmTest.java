/*
 * Tests that IrisInstancingPrograms writes each program key it is asked for to a text file and,
 * after a reload, compiles the stored keys a few per tick. The file is seeded at boot with five
 * lines, three of them valid keys. The tests run in @Order and share the program set, the file and
 * the option values. Each test restores the options it changes, and later line counts include keys
 * written by earlier tests.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.LightShader;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.MaterialShaders;
import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.compile.PipelineCompiler.OitMode;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.LightShaders;
import dev.engine_room.flywheel.lib.material.SimpleLightShader;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.material.SimpleMaterialShaders;
import dev.engine_room.flywheel.lib.material.StandardMaterialShaders;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import top.leonx.irisflw.backend.IrisInstancingPrograms;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FlywheelPrewarmTest {
    /**
     * This path is relative to the game directory; it is both the seed file written at boot and
     * the file Game.read checks.
     */
    static final String FILE = "config/packperf-flywheel-programs.txt";

    @BeforeAll
    static void start() throws Exception {
        // Each line has seven |-separated fields: type, context shader, light, material shaders,
        // cutout (0 for OFF, 1 for HALF), OIT mode and a last flag. Custom lights are written
        // L:name and custom shader pairs M:vert~frag. Types are written either by constant name or
        // as T: followed by their vertex shader.
        Game.boot("flywheel", null, FILE, """
                POSED|DEFAULT|SMOOTH|DEFAULT|1|OFF|0
                ORIENTED|EMBEDDED|L:packperf:light/lamp.glsl|M:packperf:m/a.vert~packperf:m/a.frag|0|DEPTH_RANGE|1
                T:create:instance/gone.vert|DEFAULT|SMOOTH|DEFAULT|0|OFF|0
                T:create:instance/scrolling.vert|DEFAULT|FLAT|DEFAULT|0|OFF|0
                POSED|DEFAULT|SMOOTH
                """);
    }

    static ResourceLocation rl(String s) { return ResourceLocation.parse(s); }

    static Material mat(LightShader light, MaterialShaders shaders, CutoutShaders cutout) {
        return SimpleMaterial.builder().light(light).shaders(shaders).cutout(cutout).build();
    }

    /**
     * Only the recording matters here. An IllegalStateException from a program that cannot be
     * built is swallowed so that the remaining lookups still run.
     */
    static void lookup(IrisInstancingPrograms p, InstanceType<?> type, ContextShader ctx, Material m, OitMode oit) {
        try {
            p.get(type, ctx, m, oit, false);
        } catch (IllegalStateException expected) {
            // a shader of a mod that is not loaded
        }
    }

    /**
     * Runs n client ticks and returns what they wrote to stderr; captureErr also echoes that text
     * to the real stderr.
     */
    static String ticks(int n) throws Exception {
        return Game.captureErr(() -> {
            for (int i = 0; i < n; i++) Game.mc.tick();
        });
    }

    /**
     * split drops trailing empty strings, so a file ending in a newline counts exactly its lines;
     * a missing file counts as 1.
     */
    static int lines() throws Exception {
        return Game.read(FILE).split("\n").length;
    }

    @Test
    @Order(1)
    void programsSeenInPlayAreRecordedAndCompiledAgainInTheNextProgramSet() throws Exception {
        IrisInstancingPrograms play = IrisInstancingPrograms.reload();
        lookup(play, InstanceTypes.TRANSFORMED, ContextShader.DEFAULT, mat(LightShaders.FLAT, StandardMaterialShaders.LINE, CutoutShaders.OFF), OitMode.OFF);
        lookup(play, InstanceTypes.POSED, ContextShader.CRUMBLING, mat(new SimpleLightShader(rl("packperf:light/x.glsl")),
                new SimpleMaterialShaders(rl("packperf:m/b.vert"), rl("packperf:m/b.frag")), CutoutShaders.HALF), OitMode.EVALUATE);
        lookup(play, AllInstanceTypes.ROTATING, ContextShader.DEFAULT, mat(LightShaders.SMOOTH, StandardMaterialShaders.DEFAULT, CutoutShaders.OFF), OitMode.OFF);
        String file = Game.read(FILE);
        // The seed text ends in \n, and the three new keys follow it, each ending in the platform
        // line separator. The trace: ROTATING is stored as T: plus its vertex shader, and HALF
        // cutout is stored as 1.
        assertTrue(file.endsWith("POSED|DEFAULT|SMOOTH\nTRANSFORMED|DEFAULT|FLAT|LINE|0|OFF|0" + System.lineSeparator()
                + "POSED|CRUMBLING|L:packperf:light/x.glsl|M:packperf:m/b.vert~packperf:m/b.frag|1|EVALUATE|0" + System.lineSeparator()
                + "T:create:instance/rotating.vert|DEFAULT|SMOOTH|DEFAULT|0|OFF|0" + System.lineSeparator()), file);
        String log = ticks(1);
        assertTrue(log.contains("[packperf] 1 remembered Flywheel program keys use shaders/types that are not available any more"), log);

        // A shader reload: the three stored keys and the three just seen are built, 2 per tick after 60 ticks.
        IrisInstancingPrograms reloaded = IrisInstancingPrograms.reload();
        // Worked count: six keys at two per tick starting on tick 61 give 2 after 61 ticks, 4
        // after 62 and 6 after 63; the later ticks show that nothing more is built.
        ticks(60);
        assertEquals(0, reloaded.compiled);
        ticks(1);
        assertEquals(2, reloaded.compiled);
        ticks(5);
        assertEquals(6, reloaded.compiled);
        // Compiling the queue appends nothing, so keys taken from the file are not recorded a
        // second time.
        assertEquals(file, Game.read(FILE));
    }

    @Test
    @Order(2)
    void threeFailuresDropTheRestOfTheQueue() throws Exception {
        IrisInstancingPrograms play = IrisInstancingPrograms.get();
        // Each OIT mode gets a key whose light shader comes from a namespace that is not loaded,
        // so each of these keys fails when warmed.
        for (OitMode oit : OitMode.values()) {
            lookup(play, InstanceTypes.SHADOW, ContextShader.DEFAULT, mat(new SimpleLightShader(rl("gone:light/l.glsl")),
                    StandardMaterialShaders.DEFAULT, CutoutShaders.OFF), oit);
        }
        lookup(play, InstanceTypes.SHADOW, ContextShader.DEFAULT, mat(LightShaders.SMOOTH, StandardMaterialShaders.GLINT, CutoutShaders.OFF), OitMode.OFF);
        IrisInstancingPrograms reloaded = IrisInstancingPrograms.reload();
        String log = ticks(100);
        // Within 100 ticks six programs are built and exactly three failures are logged: after the
        // third failure the rest of the queue is dropped instead of being tried.
        assertEquals(6, reloaded.compiled);
        assertEquals(3, log.split("Flywheel program pre-warm failed", -1).length - 1, log);
    }

    @Test
    @Order(3)
    void optionOffNeitherRecordsNorWarms() throws Exception {
        // The option is switched off before the lookup and switched back on at the end, because
        // the next test needs recording.
        PackPerf.FLYWHEEL_PREWARM.set(false);
        int before = lines();
        lookup(IrisInstancingPrograms.get(), InstanceTypes.ORIENTED, ContextShader.DEFAULT, mat(LightShaders.SMOOTH, StandardMaterialShaders.WIREFRAME, CutoutShaders.OFF), OitMode.OFF);
        assertEquals(before, lines());
        IrisInstancingPrograms reloaded = IrisInstancingPrograms.reload();
        ticks(100);
        assertEquals(0, reloaded.compiled);
        PackPerf.FLYWHEEL_PREWARM.set(true);
    }

    @Test
    @Order(4)
    void atMost400KeysAreKept() throws Exception {
        IrisInstancingPrograms play = IrisInstancingPrograms.get();
        for (ContextShader ctx : ContextShader.values()) {
            for (OitMode oit : OitMode.values()) {
                // Lines appended by earlier tests stay in the file and count among the 397, so
                // these loops only fill up to the cap.
                for (int i = 0; i < 40; i++) {
                    lookup(play, InstanceTypes.POSED, ctx, mat(LightShaders.SMOOTH, new SimpleMaterialShaders(
                            rl("packperf:m/" + i + ".vert"), rl("packperf:m/" + i + ".frag")), CutoutShaders.OFF), oit);
                }
            }
        }
        // The 5 lines read at start, 3 of them valid, and 397 appended.
        assertEquals(402, lines());
    }
}
