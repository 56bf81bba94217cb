/* Stand-in for Xaero's World Map TextureUploadBenchmark: glFinish on both sides of an upload, and the measured time per upload type. */
package xaero.map.graphics;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class TextureUploadBenchmark {
    public final List<Long> results = new ArrayList<>();
    private long start;

    public void pre() {
        GL11.glFinish();
        start = System.nanoTime();
    }

    public void post(int type) {
        GL11.glFinish();
        results.add(System.nanoTime() - start);
    }
}
