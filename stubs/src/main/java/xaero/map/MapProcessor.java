/* Stand-in for Xaero's World Map MapProcessor: the texture-upload time budget of a frame, 1/4 of the frame time. */
package xaero.map;

public class MapProcessor {
    /** Nanoseconds that texture uploads may take in a frame of the given length. */
    public long onRenderProcess(long frameNanos) {
        long share = 4L;
        return frameNanos / share;
    }
}
