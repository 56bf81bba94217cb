/*
 * Stand-in for Minecraft's client: the fields packperf reads, and runTick in the game's order
 * (ticks due, render, swap, frame cap).
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final long TICK_NS = 50_000_000L;
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Options options;
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final Gui gui = new Gui();
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private long nextTick;

    public Minecraft(Window window, Options options) {
        this.window = window;
        this.options = options;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public void setScreen(Screen screen) { this.screen = screen; }

    public Window getWindow() { return window; }

    public TextureManager getTextureManager() { return textureManager; }

    public void runTick(boolean renderLevel) {
        long now = System.nanoTime();
        if (nextTick == 0) nextTick = now;
        for (int i = 0; i < 10 && nextTick <= now; i++, nextTick += TICK_NS) {
            tick();
        }
        // The partial tick is always 1.0 here; the game passes its timer's fraction of the next
        // tick.
        gameRenderer.render(DeltaTracker.ONE, renderLevel);
        window.updateDisplay();
        // The option is read directly here; the game caps menus without a level at 60.
        if (options.framerateLimit < 260) RenderSystem.limitDisplayFPS(options.framerateLimit);
    }

    public void tick() {
        if (level != null) {
            level.tick();
            particleEngine.tick();
        }
        // Only Post is posted here; NeoForge also posts ClientTickEvent.Pre.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
