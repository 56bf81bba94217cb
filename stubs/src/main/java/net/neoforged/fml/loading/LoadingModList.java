/*
 * Stand-in for FML's LoadingModList: the META-INF/neoforge.mods.toml files on the class path, read
 * once. A mod is present when one of them declares its modId.
 */
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LoadingModList {
    private static LoadingModList instance;
    private final Map<URL, Config> files = new LinkedHashMap<>();
    /**
     * Maps each modId to its mods.toml URL; NeoForge's LoadingModList gives a mod file info object
     * from getModFileById instead, but likewise null for an absent mod.
     */
    private final Map<String, URL> mods = new HashMap<>();

    private LoadingModList() {
        try {
            for (URL toml : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
                Config file = new TomlParser().parse(toml);
                files.put(toml, file);
                List<Config> declared = file.get("mods");
                if (declared != null) for (Config m : declared) mods.put(m.get("modId"), toml);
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
    public URL getModFileById(String modId) { return mods.get(modId); }

    /** Each mods.toml by where it was found. */
    public Map<URL, Config> getModFiles() { return files; }
}
