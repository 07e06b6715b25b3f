// Stand-in for Bukkit's Material: the items the plug-in's chest shows.
package org.bukkit;

public enum Material {
    GRAY_STAINED_GLASS_PANE, BOOK, PLAYER_HEAD
}
