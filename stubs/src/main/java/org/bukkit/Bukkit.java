// Stand-in for the game server's API: answers from the stand-in server's plain state, which a test may change.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    public static final List<Object> onlinePlayers = new ArrayList<>();
    /**
     * Fixed here; a real server reads server.properties.
     */
    public static int maxPlayers = 20;
    /** Latest, 5-minute and 15-minute averages. */
    public static double[] tps = {20.0D, 20.0D, 20.0D};
    public static String minecraftVersion = "1.21.4";

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return standin.Server.SCHEDULER;
    }

    public static Collection<?> getOnlinePlayers() {
        return onlinePlayers;
    }

    public static int getMaxPlayers() {
        return maxPlayers;
    }

    public static double[] getTPS() {
        return tps.clone();
    }

    public static String getMinecraftVersion() {
        return minecraftVersion;
    }
}
