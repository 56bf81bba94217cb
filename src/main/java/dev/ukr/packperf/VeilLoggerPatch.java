package dev.ukr.packperf;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

/**
 * Silences Veil's "could not find uniform named ..." warnings.
 *
 * <p>The logger field is static final, so it is swapped with Unsafe: while
 * PackPerf.quietVeil() is true (read on each call, so the loaded config decides),
 * messages containing "could not find uniform named" are dropped, everything else
 * is delegated to the real logger.
 */
public final class VeilLoggerPatch {

    private static final Logger LOG = LoggerFactory.getLogger("packperf");
    /**
     * Read and written only inside the synchronized install(). Once set, every later call returns
     * at once.
     */
    private static boolean done;

    private VeilLoggerPatch() {
    }

    public static synchronized void install() {
        // When quietVeil() is false, the real logger is left in place.
        if (done || !PackPerf.quietVeil()) return;
        try {
            // initialize = true runs Veil's static initializer, so LOGGER already holds the real
            // logger when it is read below.
            Class<?> veil = Class.forName("foundry.veil.Veil", true,
                    PackPerf.class.getClassLoader());
            Field loggerField = veil.getDeclaredField("LOGGER");

            // Read without setAccessible. If the field is not accessible from here, the exception
            // goes to the Throwable branch.
            Logger delegate = (Logger) loggerField.get(null);
            Logger quiet = (Logger) Proxy.newProxyInstance(
                    Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
                    (proxy, method, args) -> {
                        // Only warn calls whose first argument is a String containing the text are
                        // dropped, and only while the option is on. Other levels, and warn calls
                        // starting with a Marker, pass through.
                        if (args != null && args.length > 0 && method.getName().equals("warn")
                                && args[0] instanceof String s
                                && s.contains("could not find uniform named")
                                && PackPerf.quietVeil()) {
                            // warn returns void, so null is a valid result for a dropped call.
                            return null;
                        }
                        try {
                            // args is null for no-argument methods, which Method.invoke accepts as
                            // an empty argument list.
                            return method.invoke(delegate, args);
                        } catch (InvocationTargetException ite) {
                            // Rethrows the logger's own exception rather than the reflective
                            // wrapper.
                            throw ite.getCause();
                        }
                    });

            // Field.set cannot write a static final field, so the reference is stored through
            // Unsafe at the field's static address.
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            // A volatile write, so other threads read the proxy from now on. Any code that already
            // copied the old logger reference keeps using it.
            unsafe.putObjectVolatile(unsafe.staticFieldBase(loggerField),
                    unsafe.staticFieldOffset(loggerField), quiet);

            done = true;
            LOG.info("[packperf] Veil uniform warnings silenced");
        } catch (ClassNotFoundException ignored) {
            // no Veil in this pack
        } catch (Throwable t) {
            // Set on failure too, so the second install() call does not retry and log the warning
            // again.
            done = true;
            LOG.warn("[packperf] could not silence Veil's uniform warnings: {}", t.toString());
        }
    }
}
