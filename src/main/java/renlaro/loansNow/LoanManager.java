/*
 * Keeps every loan in one list in creation order and returns that list itself, so callers see and
 * change the same Loan objects. getActiveLoans builds a fresh list filtered by borrower and ACTIVE
 * status.
 */
package renlaro.loansNow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/**
 * Holds every loan in memory. LoanCommand changes the Loan objects in place.
 */
public class LoanManager {
    private final List<Loan> loans = new ArrayList<>();

    /**
     * The request is stored at once, before the borrower accepts, so it counts among all loans
     * while pending.
     */
    public Loan createLoanRequest(Player lender, Player borrower, double amount, double interest) {
        Loan loan = new Loan(lender.getUniqueId(), borrower.getUniqueId(), amount, interest);
        loans.add(loan);
        return loan;
    }

    public List<Loan> getAllLoans() {
        return loans;
    }

    public List<Loan> getActiveLoans(UUID borrowerId) {
        return loans.stream()
                .filter(l -> l.getBorrowerId().equals(borrowerId))
                .filter(l -> l.getStatus() == Loan.LoanStatus.ACTIVE)
                .collect(Collectors.toList());
    }
}
