/* Stand-in for FML's LoadingModList: a mod is present when a META-INF/neoforge.mods.toml on the class path declares its modId. */
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LoadingModList {
    private static LoadingModList instance;
    private final Map<String, URL> files = new HashMap<>();

    private LoadingModList() {
        try {
            for (URL toml : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
                List<Config> mods = new TomlParser().parse(toml).get("mods");
                if (mods != null) for (Config m : mods) files.put(m.get("modId"), toml);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized LoadingModList get() {
        if (instance == null) instance = new LoadingModList();
        return instance;
    }

    /** The mods.toml that declares the mod, or null when it is not loaded. */
    public URL getModFileById(String modId) { return files.get(modId); }
}
