/* Stand-in for Minecraft's ParticleEngine: ticks its particles and drops the dead ones. */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) { particles.add(particle); }

    public void tick() {
        for (Particle p : new ArrayList<>(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    /**
     * Empty here; the game draws every particle in this call.
     */
    public void render(Camera camera, float partialTick) {}

    public String countParticles() { return String.valueOf(particles.size()); }
}
