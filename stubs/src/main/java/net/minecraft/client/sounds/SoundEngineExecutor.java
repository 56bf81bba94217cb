/* Stand-in for Minecraft's SoundEngineExecutor: the "Sound engine" thread running queued tasks. */
package net.minecraft.client.sounds;

import java.util.concurrent.LinkedBlockingQueue;

public class SoundEngineExecutor {
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    public SoundEngineExecutor() {
        Thread t = new Thread(this::run, "Sound engine");
        t.setDaemon(true);
        t.start();
    }

    private void run() {
        while (true) {
            try {
                // A task that throws ends this thread, whereas Minecraft's loop logs the error and
                // goes on.
                queue.take().run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected Runnable wrapRunnable(Runnable task) { return task; }

    public void execute(Runnable task) { queue.add(wrapRunnable(task)); }
}
