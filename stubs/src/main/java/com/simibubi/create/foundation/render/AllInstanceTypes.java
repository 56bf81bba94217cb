/* Stand-in for Create's own Flywheel instance types: public static fields, each named by a vertex shader in Create's namespace. */
package com.simibubi.create.foundation.render;

import dev.engine_room.flywheel.api.instance.InstanceType;

import net.minecraft.resources.ResourceLocation;

public final class AllInstanceTypes {
    public static final InstanceType<?> ROTATING = () -> vert("rotating");
    public static final InstanceType<?> SCROLLING = () -> vert("scrolling");

    private AllInstanceTypes() {}

    private static ResourceLocation vert(String name) {
        return ResourceLocation.fromNamespaceAndPath("create", "instance/" + name + ".vert");
    }
}
