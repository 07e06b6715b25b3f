/*
 * Builds a six-row chest view that sums up the player's pending and active loans and cannot be
 * changed. Loans the player has taken fill rows two and three, and loans the player has offered
 * fill rows four and five. Glass panes line the top and bottom rows, with a book as header. Each
 * loan is shown as the other player's head with a lore of amounts and status. The click listener
 * finds the view by its title and cancels clicks there, which keeps items from being moved.
 */
package renlaro.loansNow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class LoanGUI implements Listener {

    private final LoansNow plugin;
    /**
     * Read once in the constructor and never changed. The same string names the inventory and
     * identifies it in onInventoryClick.
     */
    private final String title;

    public LoanGUI(LoansNow plugin) {
        this.plugin = plugin;
        this.title = plugin.getRawMessage("gui.title");
    }

    public void openGUI(Player player) {
        // A null holder with 54 slots makes six rows of nine.
        Inventory gui = Bukkit.createInventory(null, 54, title);

        // Works on a copy, so filtering here never touches the manager's list.
        List<Loan> allLoans = new ArrayList<>(plugin.getLoanManager().getAllLoans());

        // Filter loans
        List<Loan> takenLoans = allLoans.stream()
                .filter(l -> l.getBorrowerId().equals(player.getUniqueId()))
                .filter(l -> l.getStatus() == Loan.LoanStatus.ACTIVE || l.getStatus() == Loan.LoanStatus.PENDING_ACCEPTANCE)
                .collect(Collectors.toList());

        List<Loan> offeredLoans = allLoans.stream()
                .filter(l -> l.getLenderId().equals(player.getUniqueId()))
                .filter(l -> l.getStatus() == Loan.LoanStatus.ACTIVE || l.getStatus() == Loan.LoanStatus.PENDING_ACCEPTANCE)
                .collect(Collectors.toList());

        // Add some decorative borders (Glass panes)
        ItemStack separator = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++)
            gui.setItem(i, separator); // Top
        for (int i = 45; i < 54; i++)
            gui.setItem(i, separator); // Bottom

        // Section header
        gui.setItem(4, createItem(Material.BOOK, "&b&lResumen de Préstamos"));

        // Add taken loans (top area)
        int slot = 9;
        for (Loan loan : takenLoans) {
            if (slot >= 27)
                break; // Only top section for taken loans
            gui.setItem(slot++, createLoanItem(loan, true));
        }

        // Add offered loans (bottom area)
        slot = 27;
        for (Loan loan : offeredLoans) {
            if (slot >= 45)
                break;
            gui.setItem(slot++, createLoanItem(loan, false));
        }

        player.openInventory(gui);
    }

    private ItemStack createLoanItem(Loan loan, boolean isBorrower) {
        // When isBorrower is true the viewer borrowed the money, so the head and name show the
        // lender; otherwise they show the borrower.
        UUID otherId = isBorrower ? loan.getLenderId() : loan.getBorrowerId();
        OfflinePlayer otherPlayer = Bukkit.getOfflinePlayer(otherId);

        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();

        if (meta != null) {
            meta.setOwningPlayer(otherPlayer);

            String role = isBorrower ? "&ePrestamista: &f" : "&eDeudor: &f";
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', role + otherPlayer.getName()));

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.translateAlternateColorCodes('&', "&7------------------------"));
            lore.add(ChatColor.translateAlternateColorCodes('&', "&eEstado: " + formatStatus(loan.getStatus())));
            lore.add(ChatColor.translateAlternateColorCodes('&',
                    "&eCantidad Original: &a$" + String.format("%.2f", loan.getOriginalAmount())));
            lore.add(ChatColor.translateAlternateColorCodes('&', "&eInterés: &6" + loan.getInterest() + "%"));
            lore.add(ChatColor.translateAlternateColorCodes('&',
                    "&eTotal a Devolver: &c$" + String.format("%.2f", loan.getTotalOwed())));

            // Pending and paid amounts appear only on active loans, since pending offers have no
            // payments yet.
            if (loan.getStatus() == Loan.LoanStatus.ACTIVE) {
                lore.add(ChatColor.translateAlternateColorCodes('&',
                        "&ePendiente: &b$" + String.format("%.2f", loan.getRemainingAmount())));
                lore.add(ChatColor.translateAlternateColorCodes('&',
                        "&ePagado: &a$" + String.format("%.2f", loan.getAmountPaid())));
            }

            lore.add(ChatColor.translateAlternateColorCodes('&', "&7------------------------"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Returns text with raw & color codes, which the caller on the Estado line translates.
     */
    private String formatStatus(Loan.LoanStatus status) {
        switch (status) {
            case ACTIVE:
                return "&aACTIVO";
            case PENDING_ACCEPTANCE:
                return "&6PENDIENTE";
            case COMPLETED:
                return "&bCOMPLETADO";
            case REJECTED:
                return "&cRECHAZADO";
            default:
                return "&7DESCONOCIDO";
        }
    }

    private ItemStack createItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Any inventory whose title matches is locked the same way, and cancelling the click stops
        // items from being taken or placed.
        if (event.getView().getTitle().equals(title)) {
            event.setCancelled(true);
        }
    }
}
