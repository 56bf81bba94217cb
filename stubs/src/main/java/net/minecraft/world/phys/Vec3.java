/* Stand-in for Minecraft's Vec3. */
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = ox - x, dy = oy - y, dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
