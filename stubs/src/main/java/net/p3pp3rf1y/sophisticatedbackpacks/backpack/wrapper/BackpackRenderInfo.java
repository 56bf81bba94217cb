/* Stand-in for Sophisticated Backpacks' BackpackRenderInfo: decoded from the stack's render info tag on every call. */
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.p3pp3rf1y.sophisticatedcore.init.ModCoreDataComponents;

public final class BackpackRenderInfo {
    /**
     * Counts decodes across all stacks; Sophisticated Backpacks' class has no such counter.
     */
    public static int decodes;
    public final Map<String, String> values;

    private BackpackRenderInfo(Map<String, String> values) { this.values = values; }

    public static BackpackRenderInfo fromPhysicalStack(ItemStack stack) {
        CustomData data = stack.get(ModCoreDataComponents.RENDER_INFO_TAG);
        decodes++;
        return new BackpackRenderInfo(data == null ? Map.of() : data.copyTag());
    }
}
