/* Stand-in for Flywheel's LightShader. */
package dev.engine_room.flywheel.api.material;

import net.minecraft.resources.ResourceLocation;

public interface LightShader {
    ResourceLocation source();
}
