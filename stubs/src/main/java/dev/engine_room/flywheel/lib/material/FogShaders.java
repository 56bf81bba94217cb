/* Stand-in for Flywheel's fog shaders. */
package dev.engine_room.flywheel.lib.material;

public enum FogShaders { LINEAR }
