/*
 * Stand-in for the game's start: does what NeoForge and Minecraft do, in their order, then runs
 * frames for the given time. Usage: Main [--gameDir DIR] [--seconds N]
 */
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public final class Main {
    public static final List<ModContainer> MODS = new ArrayList<>();
    public static final List<KeyMapping> KEYS = new ArrayList<>();

    private Main() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        double seconds = 5;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
            if (args[i].equals("--seconds")) seconds = Double.parseDouble(args[i + 1]);
        }
        Minecraft mc = start(gameDir);
        joinWorld(mc);
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) mc.runTick(true);
        System.exit(0);
    }

    /** Everything up to the title screen: window, mods constructed on their bus, configs loaded, setup events. */
    public static Minecraft start(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        Window window = new Window(1920, 1080);
        Minecraft mc = new Minecraft(window, new Options(FMLPaths.GAMEDIR.get()));
        // All mods share this one bus here; NeoForge gives each mod container its own mod event
        // bus.
        IEventBus modBus = BusBuilder.builder().build();
        for (URL toml : LoadingModList.get().getModFiles().keySet()) {
            for (String main : modClasses(toml)) {
                Class<?> cls = Class.forName(main);
                ModContainer container = new ModContainer(cls.getAnnotation(Mod.class).value());
                // Only an (IEventBus, ModContainer) constructor is accepted here; NeoForge also
                // takes constructors with any of IEventBus, ModContainer and Dist, or none.
                Constructor<?> ctor = cls.getConstructor(IEventBus.class, ModContainer.class);
                ctor.newInstance(modBus, container);
                MODS.add(container);
            }
        }
        MODS.forEach(ModContainer::loadConfigs);
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent(KEYS));
        modBus.post(new RegisterGuiLayersEvent(mc.gui.layers));
        return mc;
    }

    /** The @Mod classes of the jar or folder that holds this mods.toml, found without loading any class. */
    private static List<String> modClasses(URL toml) throws Exception {
        String u = toml.toString();
        Path root = u.startsWith("jar:")
                ? FileSystems.newFileSystem(Path.of(URI.create(u.substring(4, u.indexOf('!'))))).getPath("/")
                : Path.of(toml.toURI()).getParent().getParent();
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                new ClassReader(Files.readAllBytes(p)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int v, int acc, String name, String sig, String sup, String[] itf) { this.name = name; }

                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        if (desc.equals("Lnet/neoforged/fml/common/Mod;")) found.add(name.replace('/', '.'));
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
        return found;
    }

    /** Puts a level and the local player in place. */
    public static void joinWorld(Minecraft mc) {
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level);
    }
}
