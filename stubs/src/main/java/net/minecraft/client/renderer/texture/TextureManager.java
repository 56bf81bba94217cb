/* Stand-in for Minecraft's TextureManager: textures by id. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, DynamicTexture texture) { textures.put(id, texture); }

    /**
     * A missing id gives null here; the game creates, registers and loads a texture for it.
     */
    public DynamicTexture getTexture(ResourceLocation id) { return textures.get(id); }
}
