/* Stand-in for Minecraft's AbstractClientPlayer (any player on the client). */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class AbstractClientPlayer extends Entity {
    public AbstractClientPlayer(ClientLevel level) { super(level); }
}
