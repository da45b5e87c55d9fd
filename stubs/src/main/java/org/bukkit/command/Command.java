// Stand-in for the game server's API: a command that the server knows.
package org.bukkit.command;

public abstract class Command {
}
