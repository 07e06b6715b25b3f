// Stand-in for Bukkit's Player: an online player whose messages and open chest are kept for the console and tests.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player extends OfflinePlayer implements CommandSender {
    public final List<String> messages = new ArrayList<>();
    public boolean op;
    private Inventory openInventory;

    public Player(String name) {
        super(name);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    // Both of the plug-in's permissions default to operators.
    public boolean hasPermission(String permission) {
        return op;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }
}
