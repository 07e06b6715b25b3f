/*
 * Runs the loan chat command for players. The first argument picks a subcommand, and each one has
 * a Spanish and an English alias. Handlers check their arguments, find players through Bukkit and
 * loans through the shared LoanManager, move money through the Vault Economy, and change loan
 * status. An offer creates a pending request; accepting it pays out the principal and marks it
 * ACTIVE; rejecting marks it REJECTED; collecting draws repayment from the borrower until the loan
 * is COMPLETED. Tab completion suggests subcommands and online player names, and every reply is a
 * config message with placeholders filled in.
 */
package renlaro.loansNow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LoanCommand implements CommandExecutor, TabCompleter {
    private final LoansNow plugin;
    /**
     * Fetched once in the constructor, so the plugin's LoanManager must already exist when this
     * command object is built.
     */
    private final LoanManager loanManager;

    public LoanCommand(LoansNow plugin) {
        this.plugin = plugin;
        this.loanManager = plugin.getLoanManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every handler needs a Player for balances and UUIDs, so console senders get an error;
        // returning true stops Bukkit from printing the usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessage("error.player-only-command"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Lowercased so that "OFFER" and "offer" reach the same case.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "ofrecer":
            case "offer":
                handleOffer(player, args);
                break;
            case "aceptar":
            case "accept":
                handleAccept(player, args);
                break;
            case "rechazar":
            case "reject":
                handleReject(player, args);
                break;
            case "cobrar":
            case "collect":
                handleCollect(player, args);
                break;
            case "ver":
            case "gui":
            case "view":
                handleGUI(player);
                break;
            case "reload":
                handleReload(player);
                break;
            case "checkupdate":
                handleCheckUpdate(player);
                break;
            default:
                sendHelp(player);
                break;
        }

        return true;
    }

    /**
     * Only checks and records the offer; no money moves here. For example "offer Alex 100 10"
     * gives amount 100 and interest 10, and the principal moves only when the borrower accepts.
     */
    private void handleOffer(Player lender, String[] args) {
        // offer <player> <amount> <interest>
        if (args.length < 4) {
            lender.sendMessage(plugin.getMessage("error.usage-offer"));
            return;
        }

        // Bukkit.getPlayer matches online players only, so offers can only go to a borrower who is
        // online.
        Player borrower = Bukkit.getPlayer(args[1]);
        if (borrower == null) {
            lender.sendMessage(plugin.getMessage("error.player-not-found"));
            return;
        }

        if (borrower.equals(lender)) {
            lender.sendMessage(plugin.getMessage("error.cannot-loan-self"));
            return;
        }

        double amount;
        double interest;

        try {
            amount = Double.parseDouble(args[2]);
            interest = Double.parseDouble(args[3]);
        } catch (NumberFormatException e) {
            lender.sendMessage(plugin.getMessage("error.invalid-amount-interest"));
            return;
        }

        // parseDouble accepts "NaN" and "Infinity". NaN would pass the sign check below, because
        // every comparison with NaN is false, so non-finite values are rejected first.
        if (!Double.isFinite(amount) || !Double.isFinite(interest)) {
            lender.sendMessage(plugin.getMessage("error.invalid-amount-interest"));
            return;
        }

        // The amount must be above zero, while zero interest is allowed.
        if (amount <= 0 || interest < 0) {
            lender.sendMessage(plugin.getMessage("error.amount-interest-positive"));
            return;
        }

        Economy econ = LoansNow.getEconomy();
        if (econ.getBalance(lender) < amount) {
            lender.sendMessage(plugin.getMessage("error.insufficient-funds-lender"));
            return;
        }

        // Existing debt only triggers a warning to the lender; the offer still goes ahead.
        List<Loan> activeLoans = loanManager.getActiveLoans(borrower.getUniqueId());
        if (!activeLoans.isEmpty()) {
            double totalDebt = activeLoans.stream().mapToDouble(Loan::getRemainingAmount).sum();
            lender.sendMessage(plugin.getMessage("warning.active-loans-warning")
                    .replace("%loansnow_count%", String.valueOf(activeLoans.size()))
                    .replace("%loansnow_total_debt%", String.format("%.2f", totalDebt)));
        }

        Loan loan = loanManager.createLoanRequest(lender, borrower, amount, interest);

        lender.sendMessage(plugin.getMessage("success.loan-offer-sent")
                .replace("%loansnow_borrower%", borrower.getName()));

        borrower.sendMessage(plugin.getRawMessage("success.loan-offer-received")
                .replace("%loansnow_lender%", lender.getName())
                .replace("%loansnow_amount%", String.valueOf(amount))
                .replace("%loansnow_interest%", String.valueOf(interest)));

        borrower.sendMessage(plugin.getRawMessage("success.total-owed")
                .replace("%loansnow_total_owed%", String.valueOf(loan.getTotalOwed())));

        borrower.sendMessage(plugin.getRawMessage("success.accept-reject-prompt")
                .replace("%loansnow_lender%", lender.getName()));
    }

    private void handleAccept(Player borrower, String[] args) {
        // accept <player>
        if (args.length < 2) {
            borrower.sendMessage(plugin.getMessage("error.usage-accept"));
            return;
        }

        Player lender = Bukkit.getPlayer(args[1]);
        if (lender == null) {
            borrower.sendMessage(plugin.getMessage("error.lender-not-found"));
            return;
        }

        // If the lender has several pending offers to this borrower, the one with the largest
        // timestamp is accepted.
        Optional<Loan> loanOpt = loanManager.getAllLoans().stream()
                .filter(l -> l.getBorrowerId().equals(borrower.getUniqueId()))
                .filter(l -> l.getLenderId().equals(lender.getUniqueId()))
                .filter(l -> l.getStatus() == Loan.LoanStatus.PENDING_ACCEPTANCE)
                .max((l1, l2) -> Long.compare(l1.getTimestamp(), l2.getTimestamp()));

        if (loanOpt.isEmpty()) {
            borrower.sendMessage(plugin.getMessage("error.no-loan-offers"));
            return;
        }

        Loan loan = loanOpt.get();
        Economy econ = LoansNow.getEconomy();

        // The lender's balance is checked again because it may have dropped since the offer; both
        // players are told and the loan stays pending.
        if (econ.getBalance(lender) < loan.getOriginalAmount()) {
            borrower.sendMessage(plugin.getMessage("error.lender-insufficient-funds-accept"));
            lender.sendMessage(plugin.getMessage("error.loan-failed-lender")
                    .replace("%loansnow_borrower%", borrower.getName()));
            return;
        }

        // Transfer money
        econ.withdrawPlayer(lender, loan.getOriginalAmount());
        econ.depositPlayer(borrower, loan.getOriginalAmount());

        // Status changes only after both transfers, so every early return above leaves the loan in
        // PENDING_ACCEPTANCE.
        loan.setStatus(Loan.LoanStatus.ACTIVE);

        borrower.sendMessage(plugin.getMessage("success.loan-accepted-borrower")
                .replace("%lender%", lender.getName()));
        lender.sendMessage(plugin.getMessage("success.loan-accepted-lender")
                .replace("%borrower%", borrower.getName()));
    }

    private void handleReject(Player borrower, String[] args) {
        if (args.length < 2) {
            borrower.sendMessage(plugin.getMessage("error.usage-reject"));
            return;
        }

        String lenderName = args[1];

        // Looked up by name as an OfflinePlayer, so an offer can be rejected while the lender is
        // offline.
        OfflinePlayer lenderOff = Bukkit.getOfflinePlayer(lenderName);

        // Takes the first matching pending offer from this lender, without comparing timestamps.
        Optional<Loan> loanOpt = loanManager.getAllLoans().stream()
                .filter(l -> l.getBorrowerId().equals(borrower.getUniqueId()))
                .filter(l -> l.getLenderId().equals(lenderOff.getUniqueId()))
                .filter(l -> l.getStatus() == Loan.LoanStatus.PENDING_ACCEPTANCE)
                .findFirst();

        if (loanOpt.isPresent()) {
            Loan loan = loanOpt.get();
            loan.setStatus(Loan.LoanStatus.REJECTED);
            borrower.sendMessage(plugin.getMessage("success.loan-rejected-borrower"));

            // Only when the lender is online is the returned object cast to Player so the lender
            // can be messaged.
            if (lenderOff.isOnline()) {
                ((Player) lenderOff).sendMessage(plugin.getMessage("success.loan-rejected-lender")
                        .replace("%loansnow_borrower%", borrower.getName()));
            }
        } else {
            borrower.sendMessage(plugin.getMessage("error.no-offer-found")
                    .replace("%loansnow_lender%", lenderName));
        }
    }

    /**
     * Works on only the first active loan this lender holds with the named borrower, who may be
     * offline.
     */
    private void handleCollect(Player lender, String[] args) {
        // collect <player>
        if (args.length < 2) {
            lender.sendMessage(plugin.getMessage("error.usage-collect"));
            return;
        }

        String borrowerName = args[1];
        OfflinePlayer borrowerOff = Bukkit.getOfflinePlayer(borrowerName);

        Optional<Loan> loanOpt = loanManager.getActiveLoans(borrowerOff.getUniqueId()).stream()
                .filter(l -> l.getLenderId().equals(lender.getUniqueId()))
                .findFirst();

        if (loanOpt.isEmpty()) {
            lender.sendMessage(plugin.getMessage("error.no-active-loans")
                    .replace("%loansnow_borrower%", borrowerName));
            return;
        }

        Loan loan = loanOpt.get();
        long now = System.currentTimeMillis();

        // Rounds the wait up for display. With 90 seconds left, toMinutes gives 1 and the message
        // shows 2; with 30 seconds left it shows 1 rather than 0.
        if (now < loan.getNextAllowedCollectionTime()) {
            long diff = loan.getNextAllowedCollectionTime() - now;
            long min = TimeUnit.MILLISECONDS.toMinutes(diff);
            lender.sendMessage(plugin.getMessage("error.collection-cooldown")
                    .replace("%loansnow_minutes%", String.valueOf(min + 1)));
            return;
        }

        double owed = loan.getRemainingAmount();
        Economy econ = LoansNow.getEconomy();
        double balance = econ.getBalance(borrowerOff);

        // A zero or negative balance collects nothing and sets no cooldown.
        if (balance <= 0) {
            lender.sendMessage(plugin.getMessage("error.borrower-no-funds"));
            return;
        }

        double toCollect;
        boolean partial = false;

        // Takes what the borrower can pay. For example, with 150 owed and a balance of 100, it
        // collects 100 and marks the payment partial.
        if (balance >= owed) {
            toCollect = owed;
        } else {
            toCollect = balance;
            partial = true;
        }

        econ.withdrawPlayer(borrowerOff, toCollect);
        econ.depositPlayer(lender, toCollect);

        // The payment is added to the running total, and the collection time is stamped in both
        // the full and the partial case.
        loan.setAmountPaid(loan.getAmountPaid() + toCollect);
        loan.setLastCollectionTime(now);

        // A full collection completes the loan, so no cooldown is set.
        if (!partial) {
            loan.setStatus(Loan.LoanStatus.COMPLETED);
            lender.sendMessage(plugin.getMessage("success.loan-fully-collected")
                    .replace("%loansnow_amount%", String.valueOf(toCollect)));

            if (borrowerOff.isOnline()) {
                ((Player) borrowerOff).sendMessage(plugin.getMessage("success.borrower-paid-loan")
                        .replace("%loansnow_lender%", lender.getName()));
            }
        } else {
            // After a partial payment the lender must wait 30 minutes before the next collect on
            // this loan succeeds.
            loan.setNextAllowedCollectionTime(now + TimeUnit.MINUTES.toMillis(30));
            lender.sendMessage(plugin.getMessage("success.partial-collection")
                    .replace("%loansnow_amount%", String.valueOf(toCollect)));
            if (borrowerOff.isOnline()) {
                ((Player) borrowerOff).sendMessage(plugin.getMessage("success.borrower-partial-payment")
                        .replace("%loansnow_amount%", String.valueOf(toCollect)));
            }
        }
    }

    private void handleGUI(Player player) {
        plugin.getLoanGUI().openGUI(player);
    }

    private void handleReload(Player player) {
        // Reloading needs the loansnow.reload permission.
        if (!player.hasPermission("loansnow.reload")) {
            player.sendMessage(plugin.getMessage("error.reload-permission-denied"));
            return;
        }

        plugin.reloadPluginConfig();
        player.sendMessage(plugin.getMessage("success.config-reloaded"));
    }

    private void handleCheckUpdate(Player player) {
        // Update checks need the loansnow.admin permission; the player is told before checkNow
        // runs.
        if (!player.hasPermission("loansnow.admin")) {
            player.sendMessage(plugin.getMessage("error.checkupdate-permission-denied"));
            return;
        }

        player.sendMessage(plugin.getMessage("success.update-check-initiated"));
        plugin.getUpdateChecker().checkNow();
    }

    private void sendHelp(Player player) {
        player.sendMessage(plugin.getMessage("help.header"));
        player.sendMessage(plugin.getMessage("help.offer"));
        player.sendMessage(plugin.getMessage("help.accept"));
        player.sendMessage(plugin.getMessage("help.reject"));
        player.sendMessage(plugin.getMessage("help.collect"));
        player.sendMessage(plugin.getMessage("help.gui"));
        player.sendMessage(plugin.getMessage("help.reload"));
        player.sendMessage(plugin.getMessage("help.checkupdate"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // In Bukkit, returning null makes the server fall back to its default completion of online
        // player names.
        if (!(sender instanceof Player))
            return null;

        List<String> completions = new ArrayList<>();

        // The first argument is matched by prefix, in lowercase, against every alias.
        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("ofrecer", "offer", "aceptar", "accept", "rechazar", "reject",
                    "cobrar", "collect", "ver", "gui", "view", "reload", "checkupdate");
            for (String sub : subcommands) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2) {
            String subcommand = args[0].toLowerCase();
            // For the four player subcommands the second argument is a player name. Later
            // positions, such as the amount and interest of an offer, get an empty list, which
            // shows no suggestions.
            if (subcommand.equals("ofrecer") || subcommand.equals("offer") || subcommand.equals("aceptar")
                    || subcommand.equals("accept") || subcommand.equals("rechazar") || subcommand.equals("reject")
                    || subcommand.equals("cobrar") || subcommand.equals("collect")) {
                // Return online players
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            }
        }

        return completions;
    }
}
