/* Stand-in for Minecraft's KeyMapping: click counts and down state per key code. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyMapping {
    private static final Map<Integer, KeyMapping> MAP = new ConcurrentHashMap<>();
    private int clickCount;
    private boolean down;

    /**
     * Name and category are ignored here; the game also keeps each mapping by its name.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        MAP.put(key, this);
    }

    public static void click(int key) {
        KeyMapping k = MAP.get(key);
        if (k != null) k.clickCount++;
    }

    public static void set(int key, boolean down) {
        KeyMapping k = MAP.get(key);
        if (k != null) k.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
