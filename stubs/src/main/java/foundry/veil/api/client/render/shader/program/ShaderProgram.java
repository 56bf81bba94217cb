/* Stand-in for Veil's ShaderProgram: a GL program id. */
package foundry.veil.api.client.render.shader.program;

public record ShaderProgram(int programId) {}
