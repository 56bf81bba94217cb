/* Stand-in for Soft Imprints' EntityTargetFilter: which entities are tracked. */
package com.nine.softimprints.core.track;

public final class EntityTargetFilter {
    private EntityTargetFilter() {}

    public record Snapshot(boolean players, boolean others) {}
}
