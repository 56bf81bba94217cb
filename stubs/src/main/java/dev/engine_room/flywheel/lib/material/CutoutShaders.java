/* Stand-in for Flywheel's cutout shaders. */
package dev.engine_room.flywheel.lib.material;

public enum CutoutShaders { OFF, ONE_TENTH, HALF }
