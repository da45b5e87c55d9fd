/*
 * Bukkit plugin entry point that ties the status webhook to server start and stop, a repeating
 * timer and the /ownstatus command. onEnable records the start time and creates the DiscordWebhook
 * before starting the timer or sending, because the timer task and the uptime text both read those
 * fields. Reload re-reads the config, replaces the webhook and restarts the timer. json and
 * discordColor are static helpers that DiscordWebhook uses to build its payload.
 */
package net.rentavia.ownserverstatus;

import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class OwnServerStatus extends JavaPlugin {
    private DiscordWebhook webhook;
    private BukkitTask updateTask;
    private Instant startedAt;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so every later getConfig read sees either
        // the user's values or the defaults.
        saveDefaultConfig();

        startedAt = Instant.now();
        webhook = new DiscordWebhook(this);

        if (getCommand("ownstatus") != null) {
            getCommand("ownstatus").setExecutor(
                    (sender, command, label, arguments) -> handleCommand(sender, arguments)
            );
        }

        startUpdater();

        if (getConfig().getBoolean("notifications.startup", true)) {
            webhook.sendOrEdit(true);
        }

        getLogger().info("OwnServerStatus 1.0.2 enabled.");
    }

    @Override
    public void onDisable() {
        if (updateTask != null) {
            // The timer is cancelled before the offline message so a later online update from the
            // timer cannot follow it.
            updateTask.cancel();
        }

        if (webhook != null && getConfig().getBoolean("notifications.shutdown", true)) {
            webhook.sendOrEdit(false);
        }
    }

    private boolean handleCommand(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission("ownstatus.admin")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            // Returning true in every branch keeps Bukkit from printing the command's usage text
            // as well.
            return true;
        }

        if (arguments.length == 0) {
            sender.sendMessage("§c/ownstatus <reload|send|test>");
            return true;
        }

        switch (arguments[0].toLowerCase()) {
            case "reload" -> {
                reloadPlugin();
                sender.sendMessage("§aOwnServerStatus reloaded.");
            }

            case "send", "test" -> {
                webhook.sendOrEdit(true);
                sender.sendMessage("§aServer status sent to Discord.");
            }

            default -> sender.sendMessage("§c/ownstatus <reload|send|test>");
        }

        return true;
    }

    public void startUpdater() {
        // Cancelling the old timer stops reloads from stacking several timers that would each send
        // updates.
        if (updateTask != null) {
            updateTask.cancel();
        }

        // Intervals below 10 seconds are raised to 10; at 20 ticks per second, 60 seconds becomes
        // 1200 ticks and a configured 5 becomes 200.
        long seconds = Math.max(10L, getConfig().getLong("webhook.update-interval-seconds", 60L));
        long ticks = seconds * 20L;

        // First run after one second, then every interval, on the main thread.
        updateTask = Bukkit.getScheduler().runTaskTimer(
                this,
                () -> webhook.sendOrEdit(true),
                20L,
                ticks
        );
    }

    public void reloadPlugin() {
        reloadConfig();
        // A new instance gets a new HttpClient; the previous one is simply dropped.
        webhook = new DiscordWebhook(this);
        startUpdater();
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public static String json(String input) {
        if (input == null) {
            input = "";
        }

        return "\"" + input
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "")
                .replace("\n", "\\n") + "\"";
    }

    public static int discordColor(String hex) {
        try {
            // Any parse failure, including a null colour, falls back to 0xE74C3C, which is
            // 15158332.
            return Integer.parseInt(hex.replace("#", ""), 16);
        } catch (Exception ignored) {
            return 0xE74C3C;
        }
    }
}
