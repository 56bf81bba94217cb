/* Stand-in for Async Particles' GlTfParticleRenderer: saves the current program around its GPU pass and restores it. */
package neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration.opengl;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;

public class GlTfParticleRenderer {
    /** Runs the pass and returns the program it restored afterwards. */
    public int compute() {
        int previous = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        GL20C.glUseProgram(0);
        GL20C.glUseProgram(previous);
        return previous;
    }
}
