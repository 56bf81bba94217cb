/* Stand-in for Veil's main class: its static final logger. */
package foundry.veil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Veil {
    public static final Logger LOGGER = LoggerFactory.getLogger("Veil");

    private Veil() {}
}
