/* Stand-in for Minecraft's Blocks: the few blocks the stand-ins and tests use. */
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block VOID_AIR = new Block("void_air");
    public static final Block STONE = new Block("stone");
    public static final Block SAND = new Block("sand");
    public static final Block SNOW_BLOCK = new Block("snow_block");
    public static final Block MUD = new Block("mud");

    private Blocks() {}
}
