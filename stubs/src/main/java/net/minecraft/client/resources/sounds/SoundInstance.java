/* Stand-in for Minecraft's SoundInstance: the sound to play. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();
}
