// Stand-in for the Bukkit API (see README): only what Oreoticket calls. A real server brings its own.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    // Chat reads the section sign and the letter after it as a change of colour.
    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
