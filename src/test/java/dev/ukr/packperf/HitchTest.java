/*
 * Tests the frame-hitch recorder end to end. A ClientTickEvent.Post listener sleeps or runs a task
 * inside one tick, and the tests read the HITCH records from logs/packperf-hitches.log. The tests
 * run in @Order and share the game, the log and the options. Each restores what it changes and
 * compares record counts with a count taken before. The @Order(6) test stops the recorder for the
 * rest of the JVM, so it has to run last.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HitchTest {
    /**
     * This is the number of milliseconds the next tick sleeps. The listener sets it back to 0, and
     * slowFrame uses that reset to tell that the slow tick has run.
     */
    static volatile int slowMs;
    /**
     * This holds a task for exactly one tick. It is cleared before it runs, so the waiting loop
     * ends and the task never runs twice.
     */
    static volatile Runnable inTick;

    @BeforeAll
    static void start() throws Exception {
        Game.boot("hitch", "[frame_hitch_log]\nsummarySeconds = 10\n");
        // A real cap keeps the class's frames under FrameStats.N at any machine speed; 1.5 frame
        // times (12.5 ms) stay below the 20 ms threshold.
        Game.mc.options.framerateLimit = 120;
        // The listener runs at the end of every client tick, so its sleep falls inside the TICK
        // region that the mixin wraps around tick().
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> slowTick());
    }

    static void slowTick() {
        if (inTick != null) {
            Runnable r = inTick;
            inTick = null;
            r.run();
        }
        if (slowMs > 0) {
            try {
                Thread.sleep(slowMs);
            } catch (InterruptedException ignored) {
            }
            slowMs = 0;
        }
    }

    /** Runs frames until the next tick has run the slow step, then a few more. */
    static void slowFrame(int ms) {
        slowMs = ms;
        while (slowMs > 0) Game.mc.runTick(true);
        Game.frames(5);
    }

    static int hitches() throws Exception {
        Thread.sleep(400); // records are written 200 ms after their frame
        // Splitting with -1 keeps a trailing empty piece, so the piece count minus one equals the
        // number of "HITCH #" markers; a missing file gives 0.
        return Game.read("logs/packperf-hitches.log").split("HITCH #", -1).length - 1;
    }

    @Test
    @Order(1)
    void slowTickIsRecordedWithItsStackAndASummaryFollows() throws Exception {
        long t0 = System.nanoTime();
        Game.frames(20);
        slowFrame(80);
        String log;
        do {
            Game.frames(10);
            log = Game.read("logs/packperf-hitches.log");
        } while (!log.contains("SUMMARY") && System.nanoTime() - t0 < 30_000_000_000L);
        Matcher m = Pattern.compile("phases: tick=(\\d+\\.\\d)").matcher(log);
        boolean found = false;
        while (m.find()) found |= Double.parseDouble(m.group(1)) >= 75;
        assertTrue(found, log);
        assertTrue(log.contains("render thread was in") && log.contains("HitchTest.slowTick"), log);
        assertTrue(log.matches("(?s).*SUMMARY 1\\ds frames=\\d+.*period histogram \\(ms\\):  <=.*render-thread work.*gc: .*"), log);
    }

    @Test
    @Order(2)
    void noRecordWithoutALevel() throws Exception {
        int before = hitches();
        ClientLevel level = Game.mc.level;
        Game.mc.level = null;
        slowFrame(40);
        // The level is put back before the assertion so the later tests play in the world again.
        Game.mc.level = level;
        assertEquals(before, hitches());
    }

    @Test
    @Order(5)
    void aCapRaisesTheThreshold() throws Exception {
        int before = hitches();
        // At a cap of 20 every frame takes 50 ms: past the 20 ms threshold, below 1.5 frame times.
        Game.mc.options.framerateLimit = 20;
        Game.frames(20);
        Game.mc.options.framerateLimit = 120;
        Game.frames(2);
        assertEquals(before, hitches());
    }

    @Test
    @Order(4)
    void slowSoundTaskIsNamedAndTheSoundWaitTimed() throws Exception {
        SoundEngine sound = new SoundEngine();
        // The new SoundEngine starts its "Sound engine" thread; the pause gives that thread time
        // to exist before it is looked up by name.
        Thread.sleep(100);
        Thread soundThread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Sound engine")).findFirst().orElseThrow();
        assertEquals(Thread.MAX_PRIORITY, soundThread.getPriority());
        // The task runs inside a tick, and its 30 ms sleep is timed as sound wait, so a sound
        // value of 28 or more passes.
        inTick = () -> sound.play(() -> {
            sleep(30);
            return ResourceLocation.parse("ambient.cave");
        });
        while (inTick != null) Game.mc.runTick(true);
        Game.frames(5);
        // Called only for its 400 ms pause, so the record has been written before the log is read.
        hitches();
        String log = Game.read("logs/packperf-hitches.log");
        // Only the newest record is checked, because earlier tests left records in the same log.
        String rec = log.substring(log.lastIndexOf("HITCH #"));
        Matcher m = Pattern.compile("sound=(\\d+\\.\\d)").matcher(rec);
        assertTrue(m.find() && Double.parseDouble(m.group(1)) >= 28, rec);
        assertTrue(rec.contains("slow sound-thread tasks:  net.minecraft.client.sounds.SoundEngine"), rec);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    @Order(3)
    void disabledRecordsNothing() throws Exception {
        PackPerf.HITCH_LOG.set(false);
        Game.frames(130); // the options are re-read every 128 frames
        int frames = FrameStats.count(), before = hitches();
        slowFrame(40);
        // The frame count stays the same, so with the option off frames are not counted at all,
        // not just left unlogged.
        assertEquals(frames, FrameStats.count());
        assertEquals(before, hitches());
        PackPerf.HITCH_LOG.set(true);
        Game.frames(130);
        // Another 130 frames reach the next re-read, after which frames are counted again.
        assertTrue(FrameStats.count() > frames);
    }

    @Test
    @Order(6)
    void anInternalErrorStopsTheRecorderAndTheGameRunsOn() throws Exception {
        // Minecraft.instance is private and static, so it is reached by reflection to make the
        // game missing for one frameEnd.
        Field instance = Minecraft.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object mc = instance.get(null);
        String err = Game.captureErr(() -> {
            Hitch.frameBegin();
            instance.set(null, null);
            // The 100 ms sleep is past the 20 ms threshold, so frameEnd treats the frame as a
            // hitch and reaches the null game.
            Thread.sleep(100);
            Hitch.frameEnd(); // a hitch looks up the level of a missing game
            instance.set(null, mc);
        });
        assertTrue(err.contains("[packperf] frame-hitch recorder stopped: java.lang.NullPointerException"), err);
        int frames = FrameStats.count();
        Game.frames(200);
        // 200 frames without any change in the count show the recorder stays stopped while the
        // game keeps running frames.
        assertEquals(frames, FrameStats.count());
    }
}
