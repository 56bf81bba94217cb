/* Stand-in for Minecraft's InputConstants: key types and the key state that GLFW's key callback sets. */
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    /**
     * Reads a set in this stub; Minecraft's takes a window and asks GLFW.
     */
    public static boolean isKeyDown(int key) { return DOWN.contains(key); }

    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    public enum Type { KEYSYM }
}
