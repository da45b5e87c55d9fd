// Stand-in for the game server's API: runs tasks for plug-ins; a tick is 50 ms.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the server thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on the server thread after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
