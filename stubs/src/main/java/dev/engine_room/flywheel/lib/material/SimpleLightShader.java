/* Stand-in for Flywheel's SimpleLightShader. */
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.LightShader;

import net.minecraft.resources.ResourceLocation;

public record SimpleLightShader(ResourceLocation source) implements LightShader {}
