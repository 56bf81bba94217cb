/* Stand-in for Flywheel's Material: the parts a program is compiled from. */
package dev.engine_room.flywheel.api.material;

import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.FogShaders;

public interface Material {
    LightShader light();

    MaterialShaders shaders();

    CutoutShaders cutout();

    FogShaders fog();
}
