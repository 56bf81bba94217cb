package dev.ukr.packperf.mixin;

import dev.ukr.packperf.PackPerf;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises Xaero's upload share constant in MapProcessor.onRenderProcess to at least the configured value.
 */
@Pseudo
@Mixin(targets = "xaero.map.MapProcessor", remap = false)
public abstract class XaeroMapProcessorMixin {
    @ModifyConstant(method = "onRenderProcess", constant = @Constant(longValue = 4L), require = 0)
    private long packperf$uploadShare(final long original) {
        // Leave the share unchanged while the world map screen is open.
        final Minecraft mc = Minecraft.getInstance();
        // Compared by class name rather than by type; a null screen means no screen is open.
        if (mc.screen != null && mc.screen.getClass().getName().equals("xaero.map.gui.GuiMap"))
            return original;
        // Max lets the setting only raise the share: with the literal 4, a setting of 2 keeps 4
        // and a setting of 8 gives 8.
        return Math.max(original, PackPerf.xaeroUploadShare());
    }
}
