/* Stand-in for Flywheel's built-in light shaders. */
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.LightShader;

import net.minecraft.resources.ResourceLocation;

public final class LightShaders {
    public static final LightShader SMOOTH_WHEN_EMBEDDED = light("smooth_when_embedded");
    public static final LightShader SMOOTH = light("smooth");
    public static final LightShader FLAT = light("flat");

    private LightShaders() {}

    private static LightShader light(String name) {
        return new SimpleLightShader(ResourceLocation.fromNamespaceAndPath("flywheel", "light/" + name + ".glsl"));
    }
}
