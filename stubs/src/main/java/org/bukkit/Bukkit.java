// Stand-in for the Bukkit server API: the static calls, answered by the running stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    // Online players only, in any case.
    public static Player getPlayer(String name) {
        Player player = server.players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    // A known name gives that Player itself; any other name an offline player.
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player player = server.players.get(name.toLowerCase());
        return player != null ? player : new OfflinePlayer(name);
    }

    // The plug-in asks only for players who have been online.
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).toList();
    }

    public static Inventory createInventory(Object holder, int size, String title) {
        return new Inventory(size, title);
    }
}
