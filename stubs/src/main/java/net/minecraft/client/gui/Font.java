/* Stand-in for Minecraft's Font; the stand-in GuiGraphics records text instead of rendering glyphs. */
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;
}
