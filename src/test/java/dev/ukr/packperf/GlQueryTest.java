/*
 * Tests caches that answer GL state queries from what GlStateManager tracks instead of asking GL.
 * Each test checks three things: a hooked caller gets the tracked value, the matching option
 * switched off brings back GL's answer, and a periodic check catches a value set directly through
 * GL and turns the cache off. The tests share one context, so each restores the program, texture
 * unit or framebuffer it changed.
 */
package dev.ukr.packperf;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftGLWrapper;
import com.seibel.distanthorizons.lwjgl.lwjgl3.LWJGL3Service;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.shader.program.ShaderProgram;

import neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration.opengl.GlTfParticleRenderer;
import net.irisshaders.iris.pathways.FullScreenQuadRenderer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30;

/** Runs on the stand-in window's GL context (Xvfb + Mesa). */
class GlQueryTest {
    /**
     * This is the ID of a program whose vertex shader writes a constant position; it only has to
     * link and be made current, since nothing is drawn with it.
     */
    static int program;

    @BeforeAll
    static void start() throws Exception {
        Game.boot("gl", null);
        int vs = GL20C.glCreateShader(GL20C.GL_VERTEX_SHADER);
        GL20C.glShaderSource(vs, "#version 110\nvoid main() { gl_Position = vec4(0.0); }");
        GL20C.glCompileShader(vs);
        program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, vs);
        GL20C.glLinkProgram(program);
    }

    @Test
    void asyncParticlesGetsProgramZeroWithoutAQuery() {
        GL20C.glUseProgram(program);
        // With the option on, compute returns 0 even though program is current, and the current
        // program is still 0 afterwards. With the option off, the real program comes back.
        assertEquals(0, new GlTfParticleRenderer().compute());
        assertEquals(0, GL11.glGetInteger(GL20C.GL_CURRENT_PROGRAM));
        PackPerf.GL_ASYNC_PARTICLES.set(false);
        GL20C.glUseProgram(program);
        assertEquals(program, new GlTfParticleRenderer().compute());
        PackPerf.GL_ASYNC_PARTICLES.set(true);
        GL20C.glUseProgram(0);
    }

    @Test
    void veilSeesNoShaderOnlyInsideIrisQuads() {
        GL20C.glUseProgram(program);
        FullScreenQuadRenderer quad = new FullScreenQuadRenderer();
        // veilSaw holds what VeilRenderSystem.getShader returned inside renderQuad. null there,
        // with the bound program still visible outside the quad, shows that only the quad is
        // affected.
        quad.renderQuad();
        assertNull(quad.veilSaw);
        assertEquals(new ShaderProgram(program), VeilRenderSystem.getShader());
        PackPerf.GL_VEIL_IRIS_QUAD.set(false);
        quad.renderQuad();
        assertEquals(new ShaderProgram(program), quad.veilSaw);
        PackPerf.GL_VEIL_IRIS_QUAD.set(true);
        GL20C.glUseProgram(0);
    }

    static float red(LWJGL3Service dh) {
        float[] out = new float[4];
        // Returns only the red channel, so one number shows the source: 0.1 is GlStateManager's
        // tracked colour, while 0.5, 0.7 and 0.9 can only come from GL.
        dh.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, out);
        return out[0];
    }

    @Test
    void dhClearColourIsServedAndChecksItselfEvery300Calls() {
        LWJGL3Service dh = new LWJGL3Service();
        // Nothing tracked yet: DH queries GL.
        GL11.glClearColor(0.7f, 0, 0, 1);
        assertEquals(0.7f, red(dh), 0.004f);
        GlStateManager._clearColor(0.1f, 0.2f, 0.3f, 1);
        GL11.glClearColor(0.5f, 0, 0, 1); // behind GlStateManager's back
        PackPerf.GL_DH_CLEAR_COLOR.set(false);
        assertEquals(0.5f, red(dh), 0.004f);
        PackPerf.GL_DH_CLEAR_COLOR.set(true);
        // Only reads answered from the tracked colour count toward the 300. The untracked read and
        // the option-off read above do not count, which is why this loop starts at 1.
        for (int i = 1; i < 300; i++) assertEquals(0.1f, red(dh), "call " + i);
        // The 300th call asks GL, finds the difference, answers GL's value and turns the cache off.
        assertEquals(0.5f, red(dh), 0.004f);
        GL11.glClearColor(0.9f, 0, 0, 1);
        // Once the cache is off, GL answers every later read, so a direct change is seen at once.
        assertEquals(0.9f, red(dh), 0.004f);
    }

    @Test
    void dhTextureBindingComesFromTheShadowAndChecksItselfEvery300Calls() {
        MinecraftGLWrapper dh = new MinecraftGLWrapper();
        int tracked = GL11.glGenTextures(), other = GL11.glGenTextures();
        GlStateManager._activeTexture(GL13.GL_TEXTURE2);
        GlStateManager._bindTexture(tracked);
        assertEquals(tracked, dh.getActiveTexture());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, other); // behind GlStateManager's back
        PackPerf.GL_DH_TEXTURE_BINDING.set(false);
        assertEquals(other, dh.getActiveTexture());
        PackPerf.GL_DH_TEXTURE_BINDING.set(true);
        // The loop starts at 2 because the first read was already served from the shadow and was
        // call 1; the option-off read does not count.
        for (int i = 2; i < 300; i++) assertEquals(tracked, dh.getActiveTexture(), "call " + i);
        assertEquals(other, dh.getActiveTexture());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tracked);
        assertEquals(tracked, dh.getActiveTexture());
        // Texture unit 0 is made active again so later tests in this JVM do not bind to unit 2.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
    }

    @Test
    void gadgetsFramebufferAndDepthMaskAreServedAndChecked() {
        int fbo = GL30.glGenFramebuffers();
        // Nothing tracked yet: GL answers.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        assertEquals(fbo, GlTrack.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING));
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        // Binding GL_FRAMEBUFFER sets both the read and draw bindings, so the read binding is
        // served from the same tracked value. These are calls 1 to 30, each checked against GL and
        // found equal.
        for (int i = 1; i <= 30; i++) assertEquals(fbo, GlTrack.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING));
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0); // behind GlStateManager's back
        PackPerf.GL_GADGETS_FRAMEBUFFER.set(false);
        assertEquals(0, GlTrack.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING));
        PackPerf.GL_GADGETS_FRAMEBUFFER.set(true);
        // Calls 31 to 59 are served without a check, so the direct bind to 0 goes unseen until
        // call 60; the option-off read is not counted.
        for (int i = 31; i < 60; i++) assertEquals(fbo, GlTrack.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING), "call " + i);
        // The 60th call is checked: the cache turns off and GL answers from then on.
        assertEquals(0, GlTrack.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING));
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        assertEquals(fbo, GlTrack.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING));
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        GlStateManager._depthMask(false);
        assertFalse(GlTrack.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
        GL11.glDepthMask(true); // behind GlStateManager's back: caught while the first 30 calls are checked
        assertTrue(GlTrack.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
        GlStateManager._depthMask(false);
        GL11.glDepthMask(true);
        assertTrue(GlTrack.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
    }
}
