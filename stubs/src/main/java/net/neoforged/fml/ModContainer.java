/* Stand-in for FML's ModContainer: registered configs (loaded by loadConfigs, as the config tracker does) and extension points. */
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) { configs.put(type, spec); }

    public ModConfigSpec getConfig(ModConfig.Type type) { return configs.get(type); }

    public <T> void registerExtensionPoint(Class<T> point, T extension) { extensions.put(point, extension); }

    public <T> Optional<T> getCustomExtension(Class<T> point) { return Optional.ofNullable(point.cast(extensions.get(point))); }

    /** Loads each registered config from config/&lt;modid&gt;-&lt;type&gt;.toml. */
    public void loadConfigs() {
        // Loads server configs from config/ as well, whereas FML loads them from the world's
        // serverconfig folder when a server starts.
        configs.forEach((type, spec) -> spec.load(FMLPaths.CONFIGDIR.get()
                .resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml")));
    }
}
