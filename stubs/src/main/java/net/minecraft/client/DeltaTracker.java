/* Stand-in for Minecraft's DeltaTracker: the partial tick of a frame. */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = realTime -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean realTime);
}
