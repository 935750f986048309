// Stand-in for the Bukkit API (see README): only what Oreoticket calls. A real server brings its own.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
