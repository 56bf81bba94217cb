/* Stand-in for Flywheel's ContextShader. */
package dev.engine_room.flywheel.backend.compile;

public enum ContextShader { DEFAULT, CRUMBLING, EMBEDDED }
