/* Stand-in for NeoForge's render-level-stage event; the stand-in Vivid renderer takes it. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {}
