/* Stand-in for Minecraft's GuiGraphics: keeps what was drawn (text, fills, blits) in GUI coordinates. It is no renderer. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    public record Text(String text, float x, float y, int color) {}

    public record Fill(float x0, float y0, float x1, float y1, int color) {}

    public record Blit(ResourceLocation texture, float x, float y, int width, int height) {}

    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // Only the x scale is used, on both axes; the game applies the whole pose.
        float s = pose.scaleX();
        fills.add(new Fill(x0 * s, y0 * s, x1 * s, y1 * s, color));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        float s = pose.scaleX();
        texts.add(new Text(text, x * s, y * s, color));
        // Six units per character here; the game sums the font's glyph widths.
        return x + text.length() * 6;
    }

    public void blit(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        float s = pose.scaleX();
        blits.add(new Blit(tex, x * s, y * s, w, h));
    }
}
