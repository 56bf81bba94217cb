/* Stand-in for Soft Imprints' FirstPersonContactCapturer: captures a contact for the local player. */
package com.nine.softimprints.core.contact.model.render;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;

public final class FirstPersonContactCapturer {
    public static final List<AABB> CONTACTS = new CopyOnWriteArrayList<>();

    private FirstPersonContactCapturer() {}

    public static void captureIfApplicable(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) CONTACTS.add(mc.player.getBoundingBox());
    }
}
