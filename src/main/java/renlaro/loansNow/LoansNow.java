package renlaro.loansNow;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: takes Vault's economy and wires the loans, the GUI, the update check and
 * the /loan command.
 */
public class LoansNow extends JavaPlugin {
    private static Economy economy;
    private LoanManager loanManager;
    private LoanGUI loanGUI;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Vault registers the economy plug-in's implementation as a service.
        economy = getServer().getServicesManager().load(Economy.class);
        if (economy == null) {
            getLogger().severe("No Vault economy found; LoansNow is disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        loanManager = new LoanManager();
        // LoanGUI reads its title from the config, so it comes after saveDefaultConfig.
        loanGUI = new LoanGUI(this);
        getServer().getPluginManager().registerEvents(loanGUI, this);
        updateChecker = new UpdateChecker(this);

        // LoanCommand reads the LoanManager in its constructor.
        LoanCommand loanCommand = new LoanCommand(this);
        getCommand("loan").setExecutor(loanCommand);
        getCommand("loan").setTabCompleter(loanCommand);
    }

    public static Economy getEconomy() {
        return economy;
    }

    public LoanManager getLoanManager() {
        return loanManager;
    }

    public LoanGUI getLoanGUI() {
        return loanGUI;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public String getMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString("prefix")) + getRawMessage(key);
    }

    public String getRawMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages." + key));
    }

    // Messages are read from the config on every call, so they change at once. The GUI keeps the
    // title it read at start.
    public void reloadPluginConfig() {
        reloadConfig();
    }
}
