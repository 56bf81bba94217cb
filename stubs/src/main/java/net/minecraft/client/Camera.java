/* Stand-in for Minecraft's Camera: its position. */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);

    public Vec3 getPosition() { return position; }

    public void setPosition(double x, double y, double z) { position = new Vec3(x, y, z); }
}
