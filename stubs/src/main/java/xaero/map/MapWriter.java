/* Stand-in for Xaero's World Map MapWriter: the map-writing time budget, 86960 ns per ms of frame time. */
package xaero.map;

public class MapWriter {
    /** Nanoseconds of chunk scanning allowed in a frame of the given length. */
    public long onRender(double frameMillis) {
        long perMs = 86960L;
        return Math.round(perMs * frameMillis);
    }
}
