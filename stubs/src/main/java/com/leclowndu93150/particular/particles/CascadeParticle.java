/* Stand-in for Particular's waterfall cascade particle: it lives for a while and then dies. */
package com.leclowndu93150.particular.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;

public class CascadeParticle extends TextureSheetParticle {
    private int age;

    public CascadeParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    @Override
    public void tick() {
        if (++age > 40) remove();
        y -= 0.2;
    }
}
