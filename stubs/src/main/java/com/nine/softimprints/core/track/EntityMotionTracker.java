/* Stand-in for Soft Imprints' EntityMotionTracker: whether an entity is tracked, by the filter. */
package com.nine.softimprints.core.track;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

public final class EntityMotionTracker {
    private EntityMotionTracker() {}

    public static boolean validForTrack(Entity entity, EntityTargetFilter.Snapshot filter) {
        if (entity == null || entity.level() == null) return false;
        return entity instanceof AbstractClientPlayer ? filter.players() : filter.others();
    }
}
