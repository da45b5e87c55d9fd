// Stand-in for the game server's API: a command that a plug-in declares in its plugin.yml.
package org.bukkit.command;

public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Hands the call to the executor; without one the command does nothing. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No permission check or usage reply here, unlike Bukkit.
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
