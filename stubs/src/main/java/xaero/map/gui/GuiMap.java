/* Stand-in for Xaero's World Map screen. */
package xaero.map.gui;

import net.minecraft.client.gui.screens.Screen;

public class GuiMap extends Screen {}
