/* Stand-in for Minecraft's SoundEngine: the render thread hands the channel set-up to the sound thread and waits for it. */
package net.minecraft.client.sounds;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final SoundEngineExecutor executor = new SoundEngineExecutor();
    public final List<Object> channels = new CopyOnWriteArrayList<>();

    public void play(SoundInstance sound) {
        CompletableFuture<Void> ready = new CompletableFuture<>();
        executor.execute(() -> {
            channels.add(sound.getLocation());
            ready.complete(null);
        });
        ready.join();
    }
}
