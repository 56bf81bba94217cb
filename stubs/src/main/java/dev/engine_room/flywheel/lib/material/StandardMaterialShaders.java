/* Stand-in for Flywheel's built-in material shaders. */
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.MaterialShaders;

import net.minecraft.resources.ResourceLocation;

public final class StandardMaterialShaders {
    public static final MaterialShaders DEFAULT = shaders("default");
    public static final MaterialShaders WIREFRAME = shaders("wireframe");
    public static final MaterialShaders LINE = shaders("line");
    public static final MaterialShaders GLINT = shaders("glint");

    private StandardMaterialShaders() {}

    private static MaterialShaders shaders(String name) {
        return new SimpleMaterialShaders(ResourceLocation.fromNamespaceAndPath("flywheel", "material/" + name + ".vert"),
                ResourceLocation.fromNamespaceAndPath("flywheel", "material/" + name + ".frag"));
    }
}
