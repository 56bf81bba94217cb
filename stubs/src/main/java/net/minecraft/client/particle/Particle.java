/* Stand-in for Minecraft's Particle: a position and a life flag. */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Empty here; the game's tick ages, moves and expires the particle.
     */
    public void tick() {}

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }
}
