/* Stand-in for Flywheel's built-in instance types. */
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

import net.minecraft.resources.ResourceLocation;

public final class InstanceTypes {
    public static final InstanceType<?> TRANSFORMED = () -> vert("transformed");
    public static final InstanceType<?> POSED = () -> vert("posed");
    public static final InstanceType<?> ORIENTED = () -> vert("oriented");
    public static final InstanceType<?> SHADOW = () -> vert("shadow");

    private InstanceTypes() {}

    private static ResourceLocation vert(String name) {
        return ResourceLocation.fromNamespaceAndPath("flywheel", "instance/" + name + ".vert");
    }
}
