/* Stand-in for Veil's VeilRenderSystem: the current shader, found by querying GL_CURRENT_PROGRAM. */
package foundry.veil.api.client.render;

import foundry.veil.api.client.render.shader.program.ShaderProgram;

import org.lwjgl.opengl.GL20C;

public final class VeilRenderSystem {
    private VeilRenderSystem() {}

    public static ShaderProgram getShader() {
        int program = GL20C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        return program == 0 ? null : new ShaderProgram(program);
    }
}
