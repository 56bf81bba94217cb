/*
 * Checks that cascade particles close to the camera die on their first tick, that the configured
 * distance is an exclusive bound, and that 0 turns the cull off. The camera sits at (0, 64, 0) and
 * each particle sits on the x axis, so its x is its distance.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import com.leclowndu93150.particular.particles.CascadeParticle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CascadeCullTest {

    @BeforeAll
    static void start() throws Exception {
        Game.boot("cascade", null);
        Game.mc.gameRenderer.getMainCamera().setPosition(0, 64, 0);
    }

    /** Whether a cascade particle at this distance from the camera survives its tick. */
    static boolean survives(double distance) {
        CascadeParticle p = new CascadeParticle(Game.mc.level, distance, 64, 0);
        Game.mc.particleEngine.add(p);
        Game.mc.tick();
        return p.isAlive();
    }

    @Test
    void nearCascadesAreRemovedOnTheirTick() {
        assertFalse(survives(1));
        assertTrue(survives(4));
    }

    @Test
    void theConfiguredDistanceIsTheBoundaryAndZeroIsOff() {
        PackPerf.CASCADE_NEAR.set(6.0);
        assertFalse(survives(5.9));
        // A particle at exactly 6.0 survives because the check is a strict less-than: 36 < 36 is
        // false.
        assertTrue(survives(6.0));
        PackPerf.CASCADE_NEAR.set(0.0);
        assertTrue(survives(0.5));
        PackPerf.CASCADE_NEAR.set(2.5);
    }
}
