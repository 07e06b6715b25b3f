package renlaro.loansNow;

import static org.junit.jupiter.api.Assertions.*;
import static renlaro.loansNow.Loan.LoanStatus.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoansNowTest {
    /**
     * JUnit gives each test a new empty folder, so each test's plug-in folder and config start
     * fresh.
     */
    @TempDir
    File dir;
    Path config;
    Server server;
    LoansNow plugin;
    Economy economy;
    Player alice;
    Player bob;

    @BeforeEach
    void start() throws Exception {
        // Building a Server also points the static Bukkit calls at it and registers the economy
        // service, so it must come before loading.
        server = new Server();
        plugin = (LoansNow) server.loadPlugin(getClass().getClassLoader(), dir);
        config = dir.toPath().resolve("LoansNow/config.yml");
        // The economy is static on LoansNow, so it is read after loading, once onEnable has stored
        // this server's instance.
        economy = LoansNow.getEconomy();
        alice = server.join("alice");
        bob = server.join("bob");
        // Only alice gets money. Bob starts at 0, which the lending and collection cases count on.
        economy.depositPlayer(alice, 1000);
    }

    // What the player is sent by this one command line.
    List<String> run(Player player, String line) {
        // Both inboxes are cleared so that each check sees only this line's output, including what
        // the other player is sent.
        alice.messages.clear();
        bob.messages.clear();
        server.dispatch(player, line);
        // This is the live list, so the next run clears it too. Compare it before issuing another
        // command.
        return player.messages;
    }

    // The plug-in's message, each named placeholder replaced by the value after it.
    List<String> says(String key, String... pairs) {
        String message = plugin.getMessage(key);
        // Arguments come as name, value pairs, so there must be an even number of them.
        for (int i = 0; i < pairs.length; i += 2) {
            message = message.replace("%" + pairs[i] + "%", pairs[i + 1]);
        }
        // A one-element list, so a check also fails if any extra message was sent.
        return List.of(message);
    }

    void check(Player player, String line, String key, String... pairs) {
        // The command line is the assertion message, so a failing case inside a loop names itself.
        assertEquals(says(key, pairs), run(player, line), line);
    }

    Loan loan(int index) {
        // The index follows creation order, since the manager appends each new loan.
        return plugin.getLoanManager().getAllLoans().get(index);
    }

    /**
     * Leaves one ACTIVE loan of 100 at 10%: bob owes 110, alice holds 900 and bob holds 100.
     */
    void lend() {
        run(alice, "loan offer bob 100 10");
        run(bob, "loan accept alice");
    }

    @Test
    void startLoadsByPluginYmlAndNeedsAnEconomy() throws Exception {
        // Prefix and message, their colour codes translated.
        assertEquals("§6[LoansNow] §r§6--- Préstamos ---", run(alice, "prestamo").get(0));

        Server bare = new Server();
        // With no economy service, onEnable disables the plug-in, which in this server drops the
        // loan command, so the line is unknown.
        bare.services.clear();
        bare.loadPlugin(getClass().getClassLoader(), dir);
        Player carol = bare.join("carol");
        bare.dispatch(carol, "loan");
        assertEquals(List.of("Unknown command: loan"), carol.messages);
    }

    @Test
    void offerSendsTheTermsToTheBorrower() {
        check(alice, "loan ofrecer bob 100 10", "success.loan-offer-sent", "loansnow_borrower", "bob");
        // The second message to bob shows the total, 100 + 100 * 10 / 100 = 110.0, in Java's
        // double text.
        assertEquals(plugin.getRawMessage("success.total-owed").replace("%loansnow_total_owed%", "110.0"), bob.messages.get(1));
        assertEquals(PENDING_ACCEPTANCE, loan(0).getStatus());
    }

    @Test
    void offerRefusesBadInput() {
        // Each case is the arguments after offer and the error key expected. The last asks for
        // more than alice's 1000.
        String[][] cases = {{"bob 100", "usage-offer"}, {"carol 1 1", "player-not-found"}, {"alice 1 1", "cannot-loan-self"},
            {"bob x 1", "invalid-amount-interest"}, {"bob NaN 1", "invalid-amount-interest"},
            {"bob 0 1", "amount-interest-positive"},
            {"bob 1001 1", "insufficient-funds-lender"}};
        for (String[] c : cases) {
            check(alice, "loan offer " + c[0], "error." + c[1]);
        }
        // No refused offer may leave a loan behind.
        assertTrue(plugin.getLoanManager().getAllLoans().isEmpty());
    }

    @Test
    void offerWarnsOfTheBorrowersActiveDebt() {
        lend();
        // The warning shows bob's single active debt of 110, formatted with two decimals.
        assertEquals(says("warning.active-loans-warning", "loansnow_count", "1", "loansnow_total_debt", "110.00"),
                run(alice, "loan offer bob 5 0").subList(0, 1));
    }

    @Test
    void acceptMovesTheMoney() {
        run(alice, "loan offer bob 100 10");
        check(bob, "loan aceptar alice", "success.loan-accepted-borrower", "lender", "alice");
        assertEquals(says("success.loan-accepted-lender", "borrower", "bob"), alice.messages);
        // Accepting moves only the principal, 1000 - 100 and 0 + 100. The interest is collected
        // later.
        assertEquals(List.of(900.0, 100.0), List.of(economy.getBalance(alice), economy.getBalance(bob)));
        assertEquals(ACTIVE, loan(0).getStatus());
    }

    @Test
    void acceptTakesTheNewestOfferOnceTheLenderCanPay() throws Exception {
        check(bob, "loan accept alice", "error.no-loan-offers");
        run(alice, "loan offer bob 100 10");
        // The pause keeps the two offers from sharing a millisecond timestamp.
        Thread.sleep(5);
        run(alice, "loan offer bob 200 10");
        // This leaves alice with 150: enough for the 100 offer but not the 200 one. The refusal
        // therefore shows that the newest offer was the one chosen.
        economy.withdrawPlayer(alice, 850);
        check(bob, "loan accept alice", "error.lender-insufficient-funds-accept");
        assertEquals(says("error.loan-failed-lender", "loansnow_borrower", "bob"), alice.messages);
        // A refused accept leaves the offer pending, so it can still be accepted later.
        assertEquals(PENDING_ACCEPTANCE, loan(1).getStatus());

        economy.depositPlayer(alice, 850);
        run(bob, "loan accept alice");
        assertEquals(200, economy.getBalance(bob));
        // The older 100 offer stays pending. Only the accepted offer became active.
        assertEquals(List.of(PENDING_ACCEPTANCE, ACTIVE), List.of(loan(0).getStatus(), loan(1).getStatus()));
        // Bukkit.getPlayer finds online players only, so accept reports an offline lender as
        // missing.
        alice.online = false;
        check(bob, "loan accept alice", "error.lender-not-found");
    }

    @Test
    void rejectTellsTheLenderWhenOnline() {
        run(alice, "loan offer bob 100 10");
        check(bob, "loan rechazar alice", "success.loan-rejected-borrower");
        assertEquals(says("success.loan-rejected-lender", "loansnow_borrower", "bob"), alice.messages);
        run(alice, "loan offer bob 100 10");
        // An offline lender is sent no notice, but the rejection still takes effect.
        alice.online = false;
        run(bob, "loan reject alice");
        assertTrue(alice.messages.isEmpty());
        assertEquals(List.of(REJECTED, REJECTED), List.of(loan(0).getStatus(), loan(1).getStatus()));
        // With both offers rejected, nothing pending is left to reject.
        check(bob, "loan reject alice", "error.no-offer-found", "loansnow_lender", "alice");
    }

    @Test
    void collectTakesTheWholeDebt() {
        lend();
        // Bob now holds 100 + 10, exactly the 110 owed, so the whole debt is taken: alice ends
        // with 900 + 110 = 1010 and bob with 0.
        economy.depositPlayer(bob, 10);
        check(alice, "loan cobrar bob", "success.loan-fully-collected", "loansnow_amount", "110.0");
        assertEquals(says("success.borrower-paid-loan", "loansnow_lender", "alice"), bob.messages);
        assertEquals(List.of(1010.0, 0.0), List.of(economy.getBalance(alice), economy.getBalance(bob)));
        assertEquals(COMPLETED, loan(0).getStatus());
    }

    @Test
    void collectTakesWhatAnOfflineBorrowerHasThenWaits() throws Exception {
        lend();
        // Bob keeps 40, less than the 110 owed, so only 40 is taken and 70 remains.
        economy.withdrawPlayer(bob, 60);
        bob.online = false;
        check(alice, "loan collect bob", "success.partial-collection", "loansnow_amount", "40.0");
        // An offline borrower is sent nothing.
        assertTrue(bob.messages.isEmpty());
        assertEquals(70, loan(0).getRemainingAmount(), 1e-9);
        Thread.sleep(5);
        check(alice, "loan collect bob", "error.collection-cooldown", "loansnow_minutes", "30");
        // Clearing the cooldown reaches the next check. Bob now has 0, so nothing can be
        // collected.
        loan(0).setNextAllowedCollectionTime(0);
        check(alice, "loan collect bob", "error.borrower-no-funds");
        // carol never joined, so she has no active loan as a borrower.
        check(alice, "loan collect carol", "error.no-active-loans", "loansnow_borrower", "carol");
    }

    @Test
    void viewListsBothSidesInALockedChest() throws Exception {
        lend();
        run(alice, "loan ver");
        ItemStack[] chest = alice.getOpenInventory().getContents();
        assertEquals(plugin.getRawMessage("gui.title"), alice.getOpenInventory().getTitle());
        assertEquals(Material.BOOK, chest[4].getType());
        // Slot 9 stays empty for alice, who borrows nothing. Bob, her borrower, is at slot 27 with
        // the full 110 pending, and bob's own chest shows alice at slot 9.
        assertNull(chest[9]);
        assertEquals("§eDeudor: §fbob", chest[27].getItemMeta().getDisplayName());
        assertTrue(chest[27].getItemMeta().getLore().contains("§ePendiente: §b$110.00"));
        // A click in the plug-in's chest is cancelled. A click in any other chest is not.
        assertTrue(server.click(alice));

        run(bob, "loan gui");
        assertEquals("§ePrestamista: §falice", bob.getOpenInventory().getContents()[9].getItemMeta().getDisplayName());
        bob.openInventory(Bukkit.createInventory(null, 9, "Cofre"));
        assertFalse(server.click(bob));
    }

    @Test
    void reloadReadsTheEditedConfigForOps() throws Exception {
        check(alice, "loan reload", "error.reload-permission-denied");
        // The edit only changes the file. The reload is what makes getMessage see it, since
        // messages are read from the config on each call.
        Files.writeString(config, Files.readString(config).replace("[LoansNow]", "[Prestamos]"));
        alice.op = true;
        assertTrue(run(alice, "loan reload").get(0).contains("[Prestamos]"));
    }

    @Test
    void checkUpdateLogsWhatTheUrlAnswers() throws Exception {
        check(alice, "loan checkupdate", "error.checkupdate-permission-denied");
        LinkedBlockingQueue<String> log = new LinkedBlockingQueue<>();
        // Records each log message. Because add returns true, the filter still lets every record
        // through.
        plugin.getLogger().setFilter(record -> log.add(record.getMessage()));
        Path version = dir.toPath().resolve("version.txt");
        // A local file URI means no network is needed. The checker reads the URL from the config
        // on each check, so the reload below is enough.
        Files.writeString(config, Files.readString(config).replaceAll("update-check-url: .*", "update-check-url: " + version.toUri()));
        alice.op = true;
        run(alice, "loan reload");
        // Each answer of the URL, then none, with what is logged for it.
        String[][] cases = {{"1.0.0", "up to date"}, {"2.0.0", "available: 2.0.0"}, {null, "failed"}};
        for (String[] c : cases) {
            if (c[0] == null) {
                // With the file gone, opening the URL fails, and the checker logs that failure.
                Files.delete(version);
            } else {
                Files.writeString(version, c[0] + "\n");
            }
            check(alice, "loan checkupdate", "success.update-check-initiated");
            // The request runs off this thread, so the test waits up to 10 seconds for the log
            // line. poll returns null if none arrives in time.
            String logged = log.poll(10, TimeUnit.SECONDS);
            assertTrue(logged.contains(c[1]), logged);
        }
        plugin.getLogger().setFilter(null);
    }

    @Test
    void helpAndTheConsoleRefusal() {
        // The expected help is every help line in this order, each with the prefix.
        List<String> help = Stream.of("header", "offer", "accept", "reject", "collect", "gui", "reload", "checkupdate")
                .map(key -> plugin.getMessage("help." + key)).toList();
        assertEquals(help, run(alice, "loan"));
        // An unknown subcommand gets the same help.
        assertEquals(help, run(alice, "loan prestar"));
        List<String> console = new ArrayList<>();
        // A lambda sender is not a Player, so the plug-in refuses it. Its output is collected for
        // comparison.
        server.dispatch(console::add, "loan offer bob 1 1");
        assertEquals(says("error.player-only-command"), console);
    }

    @Test
    void tabCompletesSubcommandsAndOnlinePlayers() {
        // Matching ignores case, so an uppercase O still finds both names for offering.
        assertEquals(List.of("ofrecer", "offer"), server.tab(alice, "loan O"));
        assertEquals(List.of("alice", "bob"), server.tab(alice, "loan collect "));
        bob.online = false;
        // Only online players are offered, again matched without regard to case.
        assertEquals(List.of("alice"), server.tab(alice, "loan cobrar A"));
        assertEquals(List.of(), server.tab(alice, "loan ver "));
        // A sender that is not a player gets null instead of a list.
        assertNull(server.tab(message -> { }, "loan "));
    }
}
