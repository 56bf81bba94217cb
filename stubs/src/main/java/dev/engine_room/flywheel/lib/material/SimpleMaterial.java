/* Stand-in for Flywheel's SimpleMaterial and its builder. */
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.LightShader;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.MaterialShaders;

/**
 * Carries only light, shaders, cutout and fog; Flywheel's SimpleMaterial also holds texture,
 * transparency, depth and culling settings.
 */
public record SimpleMaterial(LightShader light, MaterialShaders shaders, CutoutShaders cutout, FogShaders fog) implements Material {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private LightShader light = LightShaders.SMOOTH_WHEN_EMBEDDED;
        private MaterialShaders shaders = StandardMaterialShaders.DEFAULT;
        private CutoutShaders cutout = CutoutShaders.OFF;
        private FogShaders fog = FogShaders.LINEAR;

        public Builder light(LightShader v) { light = v; return this; }

        public Builder shaders(MaterialShaders v) { shaders = v; return this; }

        public Builder cutout(CutoutShaders v) { cutout = v; return this; }

        public Builder fog(FogShaders v) { fog = v; return this; }

        public SimpleMaterial build() { return new SimpleMaterial(light, shaders, cutout, fog); }
    }
}
