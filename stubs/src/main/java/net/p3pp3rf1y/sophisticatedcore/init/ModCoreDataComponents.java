/* Stand-in for Sophisticated Core's data components: the render info tag. */
package net.p3pp3rf1y.sophisticatedcore.init;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.component.CustomData;

public final class ModCoreDataComponents {
    public static final DataComponentType<CustomData> RENDER_INFO_TAG = new DataComponentType<>("render_info_tag");

    private ModCoreDataComponents() {}
}
