/* Stand-in for Minecraft's Entity: its level and bounding box. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Entity {
    private final Level level;
    /**
     * The game starts entities with an empty box at the origin.
     */
    private AABB bb = new AABB(-0.3, 0, -0.3, 0.3, 1.8, 0.3);

    public Entity(Level level) { this.level = level; }

    public Level level() { return level; }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB bb) { this.bb = bb; }
}
