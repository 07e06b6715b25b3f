// Stand-in for the Bukkit server: loads a plug-in by its plugin.yml, holds players, commands, listeners and services, and runs the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    // As with Vault and an economy plug-in, the economy is a service before any plug-in loads.
    public Server() {
        Bukkit.server = this;
        services.put(Economy.class, new Economy());
    }

    // The stand-in is its own services and plug-in manager.
    public Server getServicesManager() {
        return this;
    }

    public Server getPluginManager() {
        return this;
    }

    public <T> T load(Class<T> service) {
        return service.cast(services.get(service));
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    // One plug-in runs here, so disabling it drops every command and listener.
    public void disablePlugin(JavaPlugin plugin) {
        commands.clear();
        listeners.clear();
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException {
        FileConfiguration yml = FileConfiguration.load(loader.getResourceAsStream("plugin.yml"));
        String name = yml.getString("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(name, yml.getString("version")), new File(pluginsFolder, name));
        ((Map<String, Map<String, List<String>>>) yml.get("commands")).forEach((label, entry) -> {
            // A bare Command has no executor until the plug-in sets one, so running it earlier
            // throws. Bukkit's plug-in command defaults its executor to the plug-in.
            Command command = new Command();
            commands.put(label, command);
            entry.getOrDefault("aliases", List.of()).forEach(alias -> commands.put(alias, command));
        });
        // Goes straight to onEnable. Bukkit calls onLoad first, and this stub never does.
        plugin.onEnable();
        return plugin;
    }

    public Player join(String name) {
        Player player = players.computeIfAbsent(name.toLowerCase(), key -> new Player(name));
        player.online = true;
        return player;
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    // A trailing space asks for the completions of the next, still empty word.
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        return commands.get(words[0].toLowerCase()).tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // Hands a click in the player's open chest to each @EventHandler that takes it; true when cancelled.
    public boolean click(Player player) throws ReflectiveOperationException {
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory());
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Every matching public handler runs in list order, ignoring priority and
                // ignoreCancelled, which Bukkit honours.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
        return event.isCancelled();
    }

    // The console: loads the plug-in jar named first, then takes one line at a time from standard input.
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        server.loadPlugin(loader, new File("plugins"));
        Economy economy = server.load(Economy.class);
        CommandSender console = message -> System.out.println("[console] " + plain(message));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank()) {
                continue;
            }
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            String[] more = rest.split(" ", 2);
            try {
                switch (words[0]) {
                    case "console" -> server.dispatch(console, rest);
                    case "tab" -> System.out.println(server.tab(server.join(more[0]), more[1]));
                    case "click" -> {
                        Player player = server.join(more[0]);
                        System.out.println(player.getOpenInventory() == null ? more[0] + " has no chest open"
                                : more[0] + " clicks slot " + more[1] + (server.click(player) ? ": cancelled" : ": not cancelled"));
                    }
                    case "op" -> server.join(rest).op = true;
                    case "quit" -> server.join(rest).online = false;
                    case "money" -> {
                        Player player = server.join(more[0]);
                        economy.depositPlayer(player, Double.parseDouble(more[1]) - economy.getBalance(player));
                    }
                    default -> {
                        Player player = server.join(words[0]);
                        Inventory before = player.getOpenInventory();
                        server.dispatch(player, rest);
                        if (player.getOpenInventory() != before) {
                            print(player);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("Not understood: " + line + " (" + e + ")");
            }
            for (Player player : server.players.values()) {
                player.messages.forEach(message -> System.out.println("[" + player.getName() + "] " + plain(message)));
                player.messages.clear();
            }
            System.out.println("Balances: " + server.players.values().stream()
                    .map(player -> player.getName() + " " + economy.getBalance(player)).collect(Collectors.joining(", ")));
        }
    }

    private static void print(Player player) {
        Inventory chest = player.getOpenInventory();
        System.out.println("[" + player.getName() + " opens] " + plain(chest.getTitle()));
        ItemStack[] items = chest.getContents();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                ItemMeta meta = items[slot].getItemMeta();
                System.out.println("  " + slot + " " + items[slot].getType() + " " + plain(meta.getDisplayName())
                        + (meta.getLore() == null ? "" : " " + plain(String.join(" | ", meta.getLore()))));
            }
        }
    }

    // Colour codes are dropped for the terminal.
    private static String plain(String text) {
        return text.replaceAll("§.", "");
    }
}
