// Stand-in for the Bukkit API (see README): only what Oreoticket calls. A real server brings its own.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public boolean setExecutor(CommandExecutor executor) {
        this.executor = executor;
        return true;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
