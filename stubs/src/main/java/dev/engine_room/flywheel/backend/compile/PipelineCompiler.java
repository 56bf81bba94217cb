/* Stand-in for Flywheel's PipelineCompiler: only its OIT modes. */
package dev.engine_room.flywheel.backend.compile;

public final class PipelineCompiler {
    private PipelineCompiler() {}

    public enum OitMode { OFF, DEPTH_RANGE, GENERATE_COEFFICIENTS, EVALUATE }
}
