/* Stand-in for Minecraft's CustomData: a tag of string entries, equal by content. */
package net.minecraft.world.item.component;

import java.util.HashMap;
import java.util.Map;

public final class CustomData {
    private final Map<String, String> tag;

    public CustomData(Map<String, String> tag) { this.tag = new HashMap<>(tag); }

    public Map<String, String> copyTag() { return new HashMap<>(tag); }

    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }

    @Override public int hashCode() { return tag.hashCode(); }
}
