// Stand-in for the Bukkit API (see README): only what Oreoticket calls. A real server brings its own.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.StandInServer;

public abstract class BukkitRunnable implements Runnable {
    // One worker takes the asynchronous tasks in the order they come.
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Bukkit async worker");
        thread.setDaemon(true);
        return thread;
    });

    public synchronized BukkitTask runTask(Plugin plugin) {
        StandInServer.runOnMainThread(this);
        return new BukkitTask() {};
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) {
        ASYNC.execute(this);
        return new BukkitTask() {};
    }
}
