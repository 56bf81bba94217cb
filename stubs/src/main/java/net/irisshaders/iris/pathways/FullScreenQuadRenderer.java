/* Stand-in for Iris's FullScreenQuadRenderer: while it draws, Veil's hook asks for the current shader, as in the game. */
package net.irisshaders.iris.pathways;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.shader.program.ShaderProgram;

public class FullScreenQuadRenderer {
    /** The shader Veil saw during the last quad. */
    public ShaderProgram veilSaw;

    public void renderQuad() {
        veilSaw = VeilRenderSystem.getShader();
    }
}
