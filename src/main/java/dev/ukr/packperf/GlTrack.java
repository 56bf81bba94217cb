package dev.ukr.packperf;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Shadow tracking of GL state that callers would otherwise read back with a synchronized
 * {@code glGet}.  The value last issued is tracked locally and served, with an occasional spot
 * check against the real GL state.</p>
 *
 * <p>Every site is kill-switched, and any disagreement on a spot check disables the cache and
 * reverts that site to the original query for the rest of the session.</p>
 */
public final class GlTrack {
    private static final Logger LOG = LoggerFactory.getLogger("packperf");

    /** One spot check per this many served queries. */
    private static final int VERIFY_EVERY = 300;
    /**
     * A spot check counts as agreement while each of red, green and blue is within EPS of the
     * issued value. Alpha is served but never compared.
     */
    private static final float EPS = 0.004f;

    // =====================================================================================
    // glClearColor / glGetFloat(GL_COLOR_CLEAR_VALUE): the last colour issued is served in
    // place of the real query.
    // =====================================================================================

    public static boolean irisQuad;

    /**
     * Record the colour just issued through glClearColor.
     */
    public static void clearColorSet(float r, float g, float b, float a) {
        cr = r;
        cg = g;
        cb = b;
        ca = a;
        // Until the first glClearColor is recorded, clearColor returns false and the caller runs
        // the real query.
        clearKnown = true;
    }

    /**
     * Serve the tracked clear colour.  Returns false when the cache is unavailable, and the
     * caller falls back to the real query.
     */
    public static boolean clearColor(float[] out) {
        // The output needs at least four slots. A null or shorter array goes back to the caller
        // untouched.
        if (clearOff || !clearKnown || out == null || out.length < 4 || !PackPerf.dhClearColorCache()) {
            return false;
        }
        int calls = ++clearCalls;
        // Calls 300, 600, 900 and so on read GL instead of the cache.
        if (calls % VERIFY_EVERY == 0) {
            float[] real = new float[4];
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, real);
            if (Math.abs(real[0] - cr) > EPS || Math.abs(real[1] - cg) > EPS || Math.abs(real[2] - cb) > EPS) {
                // Nothing shown resets clearOff, so the cache stays off for the session.
                clearOff = true;
                LOG.warn("[packperf] tracked clear colour ({}, {}, {}) differs from GL ({}, {}, {}); "
                        + "DH clear-colour cache disabled", cr, cg, cb, real[0], real[1], real[2]);
            }
            // The real answer this one time, so a disagreement never serves a stale colour.
            System.arraycopy(real, 0, out, 0, 4);
            // Returns true even when the check just disabled the cache, because the value copied
            // out is GL's own.
            return true;
        }
        out[0] = cr;
        out[1] = cg;
        out[2] = cb;
        out[3] = ca;
        return true;
    }

    private static boolean clearKnown;
    private static boolean clearOff;
    private static float cr, cg, cb, ca;
    private static int clearCalls;

    // =====================================================================================
    // glBindFramebuffer / glGetInteger(GL_FRAMEBUFFER_BINDING) / glDepthMask /
    // glGetBoolean(GL_DEPTH_WRITEMASK): the last binding and depth mask issued are served in
    // place of the real queries.
    // =====================================================================================

    private static int drawFbo = -1;
    private static int readFbo = -1;
    private static int depthMask = -1;
    private static boolean fboOff, maskOff;
    private static int fboCalls, maskCalls;

    public static void fboBind(int target, int fb) {
        // GL_FRAMEBUFFER binds both draw and read. Other targets are ignored.
        if (target == GL30.GL_FRAMEBUFFER) {
            drawFbo = fb;
            readFbo = fb;
        } else if (target == GL30.GL_DRAW_FRAMEBUFFER) {
            drawFbo = fb;
        } else if (target == GL30.GL_READ_FRAMEBUFFER) {
            readFbo = fb;
        }
    }

    public static void depthMaskSet(boolean enabled) {
        // Stored as an int so -1 can stand for "never set".
        depthMask = enabled ? 1 : 0;
    }

    /**
     * {@code glGetInteger}, served from the tracked framebuffer binding when it is known.
     */
    public static int glGetInteger(int pname) {
        // Only these two bindings are served. GL_FRAMEBUFFER_BINDING is the same enum as the draw
        // binding, so it maps to drawFbo.
        if ((pname != GL30.GL_FRAMEBUFFER_BINDING && pname != GL30.GL_READ_FRAMEBUFFER_BINDING)
                || fboOff || !PackPerf.gadgetsFramebufferCache()) {
            return GL30.glGetInteger(pname);
        }
        int tracked = pname == GL30.GL_FRAMEBUFFER_BINDING ? drawFbo : readFbo;
        if (tracked < 0) {
            return GL30.glGetInteger(pname);
        }
        // Calls 1 to 30 are all verified, then calls 60, 120, 180 and so on. Calls 31 to 59 are
        // served from the cache.
        int calls = ++fboCalls;
        // The first calls are all checked against GL, after that one in every VERIFY_FBO_EVERY.
        if (calls <= FIRST_VERIFIED || calls % VERIFY_FBO_EVERY == 0) {
            int real = GL30.glGetInteger(pname);
            if (real != tracked) {
                fboOff = true;
                LOG.warn("[packperf] tracked framebuffer binding {} (pname {}) differs from GL {}; "
                        + "gadgetsngizmos framebuffer cache disabled", tracked, pname, real);
            }
            // A verified call always answers with GL's value, whether or not it matched.
            return real;
        }
        return tracked;
    }

    /**
     * {@code glGetBoolean}, served from the tracked depth mask when it is known.
     */
    public static boolean glGetBoolean(int pname) {
        if (pname != GL11.GL_DEPTH_WRITEMASK || maskOff || depthMask < 0
                || !PackPerf.gadgetsFramebufferCache()) {
            return GL11.glGetBoolean(pname);
        }
        int calls = ++maskCalls;
        if (calls <= FIRST_VERIFIED || calls % VERIFY_FBO_EVERY == 0) {
            boolean real = GL11.glGetBoolean(pname);
            if (real != (depthMask == 1)) {
                maskOff = true;
                LOG.warn("[packperf] tracked depth mask {} differs from GL {}; "
                        + "gadgetsngizmos depth-mask cache disabled", depthMask == 1, real);
            }
            return real;
        }
        return depthMask == 1;
    }

    private static final int FIRST_VERIFIED = 30;
    private static final int VERIFY_FBO_EVERY = 60;

    // =====================================================================================
    // GL_TEXTURE_BINDING_2D: served from the texture shadow record vanilla keeps in
    // GlStateManager.
    // =====================================================================================

    private static Field texturesField;
    private static Field activeField;
    private static Field bindingField;
    private static boolean texResolved;
    private static boolean texOff;
    private static int texCalls;

    private static void resolveTextures() {
        // Set before trying, so a failed lookup is attempted once and not on every call.
        texResolved = true;
        try {
            Class<?> gsm = Class.forName("com.mojang.blaze3d.platform.GlStateManager");
            texturesField = gsm.getDeclaredField("TEXTURES");
            activeField = gsm.getDeclaredField("activeTexture");
            texturesField.setAccessible(true);
            activeField.setAccessible(true);
            Object arr = texturesField.get(null);
            // The element's binding must be a public field, since getField sees only public
            // members.
            bindingField = arr.getClass().getComponentType().getField("binding");
        } catch (Throwable t) {
            texOff = true;
            LOG.warn("[packperf] cannot read GlStateManager texture state, DH texture-binding "
                    + "cache disabled: {}", t.toString());
        }
    }

    /**
     * The currently bound 2D texture as the vanilla shadow records it, or {@code -1} when the
     * cache is unavailable and the caller falls back to the real query.
     */
    public static int texture2D() {
        if (texOff || !PackPerf.dhTextureBindingCache()) {
            return -1;
        }
        if (!texResolved) {
            resolveTextures();
        }
        if (texOff) {
            return -1;
        }
        try {
            Object arr = texturesField.get(null);
            int unit = activeField.getInt(null);
            // An out-of-range unit falls back for this call only and leaves the cache enabled.
            if (unit < 0 || unit >= Array.getLength(arr)) {
                return -1;
            }
            int tracked = bindingField.getInt(Array.get(arr, unit));
            // Rare spot check against the real binding.
            if (++texCalls % VERIFY_EVERY == 0) {
                int real = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                if (real != tracked) {
                    texOff = true;
                    LOG.warn("[packperf] tracked 2D texture binding {} differs from GL {}; "
                            + "DH texture-binding cache disabled", tracked, real);
                    return real;
                }
            }
            return tracked;
        } catch (Throwable t) {
            texOff = true;
            return -1;
        }
    }
}
