/* Stand-in for Minecraft's PathPackResources: a folder pack answered from the real file system. */
package net.minecraft.server.packs;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources {
    private final Path root;

    public PathPackResources(Path root) { this.root = root; }

    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        // Resolves the path unchecked, whereas Minecraft first validates it and returns null for
        // an invalid one.
        Path file = root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }
}
