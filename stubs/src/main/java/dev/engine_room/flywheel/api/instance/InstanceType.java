/* Stand-in for Flywheel's InstanceType: named by its vertex shader. */
package dev.engine_room.flywheel.api.instance;

import net.minecraft.resources.ResourceLocation;

public interface InstanceType<I> {
    ResourceLocation vertexShader();
}
